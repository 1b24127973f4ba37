// Composable à nombreux paramètres : l'arité reflète les actions de chaque étape
@file:Suppress("ParameterListWrapping", "LongParameterList")

package space.lorleno.clusternode.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import space.lorleno.clusternode.data.CatalogModel
import space.lorleno.clusternode.enroll.EnrollState

/**
 * Écran d'onboarding guidé. Progression linéaire, une étape par écran : accueil → rejoindre
 * le cluster → mesure → recommandation → téléchargement → premier travail.
 */
@Composable
internal fun onboardingScreenContent(
    step: OnboardingStep,
    facts: OnboardingFacts,
    onBack: () -> Unit,
    onNext: () -> Unit,
    onDeviceNameChange: (String) -> Unit,
    enrollState: EnrollState,
    token: String,
    onTokenChange: (String) -> Unit,
    onStartEnroll: () -> Unit,
    onRetry: () -> Unit,
    onProfile: () -> Unit,
    onModelSelected: (CatalogModel) -> Unit,
    onDownload: () -> Unit,
    onStart: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The column stacks the dot indicator, the step body and the back button; padding comes after
    // fillMaxSize, so content sits 22 dp inside the full screen.
    Column(modifier.fillMaxSize().padding(22.dp)) {
        // The dot count and active dot come from the enum order, so adding or reordering an
        // OnboardingStep entry updates the indicator with no change here; for example, MESURE has
        // ordinal 2 of 6 entries, so the third dot is current.
        DotIndicator(total = OnboardingStep.entries.size, current = step.ordinal)
        // weight(1f) gives the step body all the height left after the indicator and back button,
        // which keeps the button pinned at the bottom.
        Box(Modifier.weight(1f).padding(top = 20.dp)) {
            when (step) {
                OnboardingStep.ACCUEIL -> AccueilStepContent(facts, onNext, Modifier.fillMaxSize())
                // The enrollment state and token come from this function's own parameters rather
                // than from facts, because OnboardingFacts carries no enrollment fields.
                OnboardingStep.REJOINDRE -> RejoindreStepContent(
                    deviceName = facts.deviceName,
                    enrollState = enrollState,
                    token = token,
                    onDeviceNameChange = onDeviceNameChange,
                    onTokenChange = onTokenChange,
                    onEnroll = onStartEnroll,
                    onRetry = onRetry,
                    onNext = onNext,
                    modifier = Modifier.fillMaxSize(),
                )
                OnboardingStep.MESURE -> MesureStepContent(facts, onNext, onProfile, Modifier.fillMaxSize())
                // This step also receives onDownload, so the user can start the download from the
                // recommendation itself.
                OnboardingStep.RECOMMANDATION -> RecommandationStepContent(
                    recommended = facts.recommended,
                    warning = facts.recommendedWarning,
                    noModelReason = facts.noModelReason,
                    onModelSelected = onModelSelected,
                    onDownload = onDownload,
                    modifier = Modifier.fillMaxSize(),
                )
                // Skipping calls onStart, the same callback as the last step, so it starts work
                // directly instead of advancing with onNext.
                OnboardingStep.TELECHARGEMENT -> TelechargementStepContent(
                    recommended = facts.recommended,
                    download = facts.download,
                    onDownload = onDownload,
                    onSkip = onStart,
                    modifier = Modifier.fillMaxSize(),
                )
                OnboardingStep.PREMIER_TRAVAIL -> PremierTravailStepContent(
                    installedModels = facts.installedModels,
                    loadedModel = facts.loadedModel,
                    onStart = onStart,
                    modifier = Modifier.fillMaxSize(),
                )
            }
        }
        // ACCUEIL is the first entry, so it gets no back button; every later step shows one that
        // calls onBack.
        if (step != OnboardingStep.ACCUEIL) {
            OutlinedButton(onClick = onBack, Modifier.fillMaxWidth()) { Text("Retour") }
        }
    }
}
