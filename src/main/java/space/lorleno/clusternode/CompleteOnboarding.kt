/*
 * Persists the onboarding-done flag as true through the settings repository.
 */
package space.lorleno.clusternode

/** Marque l'onboarding terminé. */
suspend fun completeOnboarding(app: ClusterNodeApp) {
    app.settingsRepository.setOnboardingDone(true)
}
