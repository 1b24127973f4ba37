/*
 * Suspending NodeController extension that only forwards to settingsWatcher and returns its
 * result.
 */
package space.lorleno.clusternode.node

internal suspend fun NodeController.settingsWatcherTask() = settingsWatcher()
