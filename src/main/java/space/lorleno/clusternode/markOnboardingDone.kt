/*
 * Records in settingsRepository that onboarding is done, suspending until the write returns.
 */
package space.lorleno.clusternode

internal suspend fun ClusterNodeApp.markOnboardingDone() {
    settingsRepository.setOnboardingDone(true)
}
