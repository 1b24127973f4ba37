/*
 * Hands the key string as given to the settings repository's setter, with no checks here.
 */
package space.lorleno.clusternode

internal suspend fun saveApiKey(app: ClusterNodeApp, key: String) {
    app.settingsRepository.setApiKey(key)
}
