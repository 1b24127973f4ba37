package space.lorleno.clusternode

/**
 * A suspend function, so it can only be called from a coroutine or another suspend function.
 */
internal suspend fun resumeAllModels(app: ClusterNodeApp) {
    app.settingsRepository.reprendreTousLesModeles()
}
