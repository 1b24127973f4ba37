/*
 * Exposes NodeController.downloadWatcher as a suspending extension that returns its result
 * unchanged.
 */
package space.lorleno.clusternode.node

internal suspend fun NodeController.downloadWatcherTask() = downloadWatcher()
