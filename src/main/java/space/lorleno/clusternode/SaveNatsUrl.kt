/*
 * Hands the NATS URL as given to the settings repository, with no format check here.
 */
package space.lorleno.clusternode

internal suspend fun saveNatsUrl(app: ClusterNodeApp, url: String) {
    app.settingsRepository.setNatsUrl(url)
}
