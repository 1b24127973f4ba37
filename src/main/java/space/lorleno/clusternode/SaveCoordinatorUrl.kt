/*
 * Hands the coordinator URL as given to the settings repository, with no format check here.
 */
package space.lorleno.clusternode

internal suspend fun saveCoordinatorUrl(app: ClusterNodeApp, url: String) {
    app.settingsRepository.setCoordinatorUrl(url)
}
