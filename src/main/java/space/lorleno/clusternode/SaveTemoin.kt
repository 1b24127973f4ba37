/*
 * Passes the temoin flag to the settings repository, suspending until that call returns.
 */
package space.lorleno.clusternode

internal suspend fun saveTemoin(app: ClusterNodeApp, temoin: Boolean) {
    app.settingsRepository.setTemoin(temoin)
}
