package space.lorleno.clusternode

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun chaqueOngletMontreSonEcranEtLaVersionOuvreLeDiagnostic() {
        // La mise en route faite, les onglets s'affichent, sur Parler, dont l'accueil ne paraît
        // qu'une fois la conversation chargée.
        runBlocking { (compose.activity.application as ClusterNodeApp).settingsRepository.setOnboardingDone(true) }
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Pose une question.").fetchSemanticsNodes().isNotEmpty() }

        compose.onNodeWithText("Donné").performClick()
        compose.onNodeWithText("CE QUE CE TÉLÉPHONE A DONNÉ").assertExists()
        compose.onNodeWithText("Pose une question.").assertDoesNotExist()

        compose.onNodeWithText("Réglages").performClick()
        compose.onNodeWithText("LE MODÈLE EN SERVICE").assertExists()
        compose.onNodeWithText("CE QUE CE TÉLÉPHONE A DONNÉ").assertDoesNotExist()

        compose.onNodeWithText("Parler").performClick()
        compose.onNodeWithText("Pose une question.").assertExists()

        // Le diagnostic : un appui long sur la version, dans les réglages.
        compose.onNodeWithText("Réglages").performClick()
        compose.onNodeWithText("DIAGNOSTIC").assertDoesNotExist()
        compose.onNodeWithText("Version").performScrollTo().performTouchInput { longClick() }
        compose.onNodeWithText("DIAGNOSTIC").assertExists()
        compose.onNodeWithText("Revenir aux réglages").performScrollTo().performClick()
        compose.onNodeWithText("DIAGNOSTIC").assertDoesNotExist()
    }
}
