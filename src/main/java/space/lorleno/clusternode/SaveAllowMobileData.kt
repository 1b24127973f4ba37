/*
 * Passes the mobile-data flag to the settings repository, suspending until that call returns.
 */
package space.lorleno.clusternode

internal suspend fun saveAllowMobileData(app: ClusterNodeApp, allowMobileData: Boolean) {
    app.settingsRepository.setAllowMobileData(allowMobileData)
}
