package space.lorleno.clusternode

/**
 * Repropose tous les modèles écartés.
 */
internal suspend fun resumeAllModels(app: ClusterNodeApp) {
    app.settingsRepository.reprendreTousLesModeles()
}
