package space.lorleno.clusternode

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import space.lorleno.clusternode.enroll.EnrollState
import stubs.coordinator.Coordinator

@RunWith(RobolectricTestRunner::class)
class NodeAppOnboardingTest {

    /**
     * An empty rule starts no activity, so each test can prepare settings before launching
     * MainActivity itself.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Read on every access, so it always returns the current application object.
     */
    private val app: ClusterNodeApp get() = ApplicationProvider.getApplicationContext()

    /**
     * Waits until some node contains texte as a substring, for 10 s by default.
     */
    private fun attendre(texte: String, delai: Long = 10_000) =
        compose.waitUntil(delai) { compose.onAllNodesWithText(texte, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun premierDemarrageMontreLaMiseEnRouteQuiMeneAuxOngletsEtRevientParLeDiagnostic() {
        ActivityScenario.launch(MainActivity::class.java)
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
        // "Passer" wrote the onboarding flag to the settings store.
        assertTrue(runBlocking { app.settingsRepository.settings.first().onboardingDone })

        // « Refaire la mise en route », dans la mesure du diagnostic, la rouvre au début.
        compose.onNodeWithText("Réglages").performClick()
        // Runs the long-click semantics action directly, without a touch gesture.
        compose.onNodeWithText("Version").performSemanticsAction(SemanticsActions.OnLongClick)
        compose.onNodeWithText("La mesure de cet appareil").performClick()
        compose.onNodeWithText("Refaire la mise en route").performScrollTo().performClick()
        attendre("Commencer")
        compose.onNodeWithText("Réglages").assertDoesNotExist()
    }

    @Test
    fun unBonCodeALEtapeRejoindreRelieLeTelephoneEtLaMiseEnRouteVaJusquATerminer() {
        val coordinator = Coordinator(null, "jeton").start()
        try {
            coordinator.addEnrollCode("FLK-PREM42")
            coordinator.addModel("doublure", "Doublure", Coordinator.stubModel("llm", "ctx" to 2048, "dim" to 256))
            coordinator.systemProperties().forEach { (k, v) -> System.setProperty(k, v) }
            runBlocking { app.settingsRepository.setCoordinatorUrl(coordinator.baseUrl) }
            // Points the native library folder at a real directory, as Systeme's init does.
            app.applicationInfo.nativeLibraryDir = app.filesDir.path
            ActivityScenario.launch(MainActivity::class.java)
            attendre("Commencer")
            compose.onNodeWithText("Commencer").performClick()
            compose.onNode(hasSetTextAction()).performTextInput("PREM42")
            // Matching both the text and a click action picks the button, not another text with
            // the same words.
            compose.onNode(hasText("Rejoindre le parc") and hasClickAction()).performScrollTo().performClick()
            compose.waitUntil(30_000) { app.enrollment.state.value is EnrollState.Reussi }

            // Relié, le téléphone reste dans la mise en route : la mesure, le modèle conseillé, son
            // téléchargement, le premier travail ; seul « Terminer » y met fin.
            attendre("Clé, propriétaire et adresses reçus.")
            compose.onNodeWithText("Continuer").performClick()
            attendre("Mesurer cet appareil")
            compose.onNodeWithText("Réglages").assertDoesNotExist()
            compose.onNodeWithText("Mesurer cet appareil").performClick()
            // The device measure gets up to 90 s.
            attendre("Voir le modèle conseillé", 90_000)
            compose.onNodeWithText("Voir le modèle conseillé").performClick()
            // The download button's label begins with "Télécharger · " and continues with more
            // text, so it is matched as a substring.
            attendre("Télécharger · ")
            compose.onNodeWithText("Télécharger · ", substring = true).performClick()
            attendre("Continuer", 60_000)
            compose.onNodeWithText("Continuer").performClick()
            attendre("Terminer")
            // Just before "Terminer" the flag is still false, which shows that none of the earlier
            // steps set it.
            assertFalse(runBlocking { app.settingsRepository.settings.first().onboardingDone })
            compose.onNodeWithText("Terminer").performClick()
            attendre("CE QUE CE TÉLÉPHONE A DONNÉ")
        } finally {
            coordinator.stop()
        }
    }
}
