/*
 * Hands the owner id as given to the settings repository, suspending until that call returns.
 */
package space.lorleno.clusternode

internal suspend fun saveOwnerId(app: ClusterNodeApp, id: String) {
    app.settingsRepository.setOwnerId(id)
}
