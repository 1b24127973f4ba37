/*
 * Passes the charging flag to the settings repository, suspending until that call returns.
 */
package space.lorleno.clusternode

internal suspend fun saveRequireCharging(app: ClusterNodeApp, requireCharging: Boolean) {
    app.settingsRepository.setRequireCharging(requireCharging)
}
