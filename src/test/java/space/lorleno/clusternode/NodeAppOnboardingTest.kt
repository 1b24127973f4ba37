package space.lorleno.clusternode

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NodeAppOnboardingTest {

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private fun attendre(texte: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(texte).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun premierDemarrageMontreLaMiseEnRouteQuiMeneAuxOngletsEtRevientParLeDiagnostic() {
        // Premier démarrage : ni clé ni drapeau, la mise en route passe devant les onglets.
        attendre("Commencer")
        compose.onNodeWithText("Ce téléphone peut faire tourner une IA pour toute la famille").assertExists()
        compose.onNodeWithText("Réglages").assertDoesNotExist()

        compose.onNodeWithText("Commencer").performClick()
        compose.onNodeWithText("Continuer sans code").performClick()
        compose.onNodeWithText("Ce que ce téléphone a dans le ventre").assertExists()
        compose.onNodeWithText("Retour").performClick()
        compose.onNodeWithText("Continuer sans code").assertExists()

        // Passer finit la mise en route comme sa dernière étape : le drapeau est posé, les onglets
        // paraissent, sur l'état du nœud.
        compose.onNodeWithText("Passer").performClick()
        attendre("CE QUE CE TÉLÉPHONE A DONNÉ")
        compose.onNodeWithText("Commencer").assertDoesNotExist()
        val app = compose.activity.application as ClusterNodeApp
        assertTrue(runBlocking { app.settingsRepository.settings.first().onboardingDone })

        // « Refaire la mise en route », dans la mesure du diagnostic, la rouvre au début.
        compose.onNodeWithText("Réglages").performClick()
        compose.onNodeWithText("Version").performSemanticsAction(SemanticsActions.OnLongClick)
        compose.onNodeWithText("La mesure de cet appareil").performClick()
        compose.onNodeWithText("Refaire la mise en route").performScrollTo().performClick()
        attendre("Commencer")
        compose.onNodeWithText("Réglages").assertDoesNotExist()
    }
}
