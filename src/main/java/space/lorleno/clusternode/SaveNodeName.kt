package space.lorleno.clusternode

/** Persiste le nom du nœud saisi dans les réglages. */
internal suspend fun saveNodeName(app: ClusterNodeApp, name: String) {
    // The name goes to the repository unchanged; this function does no validation.
    app.settingsRepository.setNodeName(name)
}
