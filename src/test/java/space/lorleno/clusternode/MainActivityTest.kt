package space.lorleno.clusternode

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import android.content.Intent
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.coordinator.Coordinator

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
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
        // Les points où la barre dessine l'onglet « Parler », hors de son fond.
        val parler = compose.onNodeWithText("Parler").fetchSemanticsNode().boundsInWindow
        val zone = (parler.left.toInt() until parler.right.toInt()).flatMap { x -> (parler.top.toInt() until parler.bottom.toInt()).map { y -> x to y } }
        val avant = capture(compose.activity)
        val fond = zone.groupingBy { (x, y) -> avant.getPixel(x, y) }.eachCount().maxBy { it.value }.key
        val onglet = zone.filter { (x, y) -> avant.getPixel(x, y) != fond }
        compose.onNodeWithText("Version").performScrollTo().performTouchInput { longClick() }
        compose.onNodeWithText("DIAGNOSTIC").assertExists()
        // Il cache ce qu'il couvre : l'onglet ne transparaît plus à travers lui.
        val apres = capture(compose.activity)
        assertTrue(onglet.count { (x, y) -> apres.getPixel(x, y) == avant.getPixel(x, y) } < onglet.size / 2)
        compose.onNodeWithText("Revenir aux réglages").performScrollTo().performClick()
        compose.onNodeWithText("DIAGNOSTIC").assertDoesNotExist()
    }

    @Test
    fun uneVersionPlusRecenteSeMontreDansLesReglagesEtSInstalle() {
        val app = compose.activity.application as ClusterNodeApp
        val systeme = Systeme(app)
        val coordinator = Coordinator(null, "jeton").start()
        try {
            coordinator.setRelease(41, "1.19.0", Random(3).nextBytes(300_000), notes = "Mieux.")
            coordinator.systemProperties().forEach { (k, v) -> System.setProperty(k, v) }
            shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
            runBlocking { app.settingsRepository.setOnboardingDone(true) }
            // Le service que l'appli demande vérifie les mises à jour en démarrant.
            systeme.servicesDemandes()
            compose.waitUntil(30_000) { app.updates.badge.value }
            compose.onNodeWithText("Réglages").performClick()
            compose.onNodeWithText("Une nouvelle version existe : 1.19.0.").performScrollTo()
            compose.onNodeWithText("Télécharger et installer").performScrollTo().performClick()
            // L'APK téléchargé et vérifié part à l'installeur (après la demande de notifier).
            var installation: Intent? = null
            compose.waitUntil(30_000) {
                installation = generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_VIEW }
                installation != null
            }
            assertEquals("application/vnd.android.package-archive", installation!!.type)
            assertEquals("content://${app.packageName}.updates/updates/cluster-node-41.apk", installation!!.data.toString())
        } finally {
            systeme.arreter()
            coordinator.stop()
        }
    }
}
