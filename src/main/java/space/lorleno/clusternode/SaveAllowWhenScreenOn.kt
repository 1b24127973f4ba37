/*
 * Passes the screen-on flag to the settings repository, suspending until that call returns.
 */
package space.lorleno.clusternode

internal suspend fun saveAllowWhenScreenOn(app: ClusterNodeApp, allowWhenScreenOn: Boolean) {
    app.settingsRepository.setAllowWhenScreenOn(allowWhenScreenOn)
}
