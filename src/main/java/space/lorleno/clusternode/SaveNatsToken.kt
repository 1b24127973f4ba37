/*
 * Hands the token string as given to the settings repository's setter, with no checks here.
 */
package space.lorleno.clusternode

internal suspend fun saveNatsToken(app: ClusterNodeApp, token: String) {
    app.settingsRepository.setNatsToken(token)
}
