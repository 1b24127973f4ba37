/*
 * Delegates to loadSelectedModel, which SettingsCollector also launches directly whenever the
 * selected model changes.
 */
package space.lorleno.clusternode.node

internal suspend fun NodeController.loadSelectedModelStartTask() = loadSelectedModel()
