package space.lorleno.clusternode

/** Marque l'onboarding terminé. */
suspend fun completeOnboardingFirst(app: ClusterNodeApp) {
    // The same flag is set by completeOnboarding and by a successful installPair.
    app.settingsRepository.setOnboardingDone(true)
}
