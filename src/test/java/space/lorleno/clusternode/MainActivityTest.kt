package space.lorleno.clusternode

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import kotlin.random.Random
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import space.lorleno.clusternode.data.NodeSettings
import stubs.coordinator.Coordinator

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {

    /**
     * The rule launches MainActivity before each test body, so settings written in the test take
     * effect on an activity already running.
     */
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The onboarding flag is set first, so the tabs are shown instead of the first-run flow.
     */
    @Test
    fun chaqueOngletMontreSonEcranEtLaVersionOuvreLeDiagnostic() {
        // La mise en route faite, les onglets s'affichent, sur Parler, dont l'accueil ne paraît
        // qu'une fois la conversation chargée.
        runBlocking { (compose.activity.application as ClusterNodeApp).settingsRepository.setOnboardingDone(true) }
        // Waits up to 10 s for the greeting, which appears only once the conversation has loaded.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Pose une question.").fetchSemanticsNodes().isNotEmpty() }

        // Each tab replaces the previous screen: the assertions check both that the new heading is
        // present and that the old one is gone.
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
        // Every integer pixel inside the Parler tab's bounds in the window, as (x, y) pairs.
        val zone = (parler.left.toInt() until parler.right.toInt()).flatMap { x -> (parler.top.toInt() until parler.bottom.toInt()).map { y -> x to y } }
        val avant = capture(compose.activity)
        // The background is the most frequent colour in that zone: if 900 of 1,200 pixels share
        // one colour, that colour is the fond.
        val fond = zone.groupingBy { (x, y) -> avant.getPixel(x, y) }.eachCount().maxBy { it.value }.key
        // The pixels that differ from the background are the ones the tab itself draws, such as
        // its icon and label.
        val onglet = zone.filter { (x, y) -> avant.getPixel(x, y) != fond }
        compose.onNodeWithText("Version").performScrollTo().performTouchInput { longClick() }
        compose.onNodeWithText("DIAGNOSTIC").assertExists()
        // Il cache ce qu'il couvre : l'onglet ne transparaît plus à travers lui.
        val apres = capture(compose.activity)
        // Covered means most of the tab's pixels changed: with 300 tab pixels, fewer than 150 may
        // keep their colour.
        assertTrue(onglet.count { (x, y) -> apres.getPixel(x, y) == avant.getPixel(x, y) } < onglet.size / 2)
        // The overlay's own return button closes it, and its heading disappears.
        compose.onNodeWithText("Revenir aux réglages").performScrollTo().performClick()
        compose.onNodeWithText("DIAGNOSTIC").assertDoesNotExist()
    }

    @Test
    fun uneVersionPlusRecenteSeMontreDansLesReglagesEtSInstalle() {
        val app = compose.activity.application as ClusterNodeApp
        val systeme = Systeme(app)
        val coordinator = Coordinator(null, "jeton").start()
        try {
            // The fixed seed gives the same 300,000 bytes on every run; version code 41 is what
            // the install URI below is named after.
            coordinator.setRelease(41, "1.19.0", Random(3).nextBytes(300_000), notes = "Mieux.")
            coordinator.systemProperties().forEach { (k, v) -> System.setProperty(k, v) }
            // Grants the shadow package manager's permission to request package installs before
            // the download starts.
            shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
            runBlocking { app.settingsRepository.setOnboardingDone(true) }
            // Le service que l'appli demande vérifie les mises à jour en démarrant.
            systeme.servicesDemandes()
            // The badge flow turns true once the requested service has found the newer release.
            compose.waitUntil(30_000) { app.updates.badge.value }
            compose.onNodeWithText("Réglages").performClick()
            compose.onNodeWithText("Une nouvelle version existe : 1.19.0.").performScrollTo()
            compose.onNodeWithText("Télécharger et installer").performScrollTo().performClick()
            // L'APK téléchargé et vérifié part à l'installeur (après la demande de notifier).
            var installation: Intent? = null
            compose.waitUntil(30_000) {
                // Drains the activities started so far and keeps the first VIEW intent; other
                // starts queued before it, such as the notification request, are skipped.
                installation = generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_VIEW }
                installation != null
            }
            assertEquals("application/vnd.android.package-archive", installation!!.type)
            // The content URI uses the packageName.updates authority and a file name built from
            // version code 41.
            assertEquals("content://${app.packageName}.updates/updates/cluster-node-41.apk", installation!!.data.toString())
        } finally {
            systeme.arreter()
            coordinator.stop()
        }
    }

    @Test
    fun ceQuOnTapeDansLesReglagesResteEtUnEnrolementSAffiche() {
        val app = compose.activity.application as ClusterNodeApp
        val systeme = Systeme(app)
        // Its token, "jeton-parc", is what the first connection field must show after enrolment,
        // at the end of the test.
        val coordinator = Coordinator(null, "jeton-parc").start()
        // Reads the settings as currently persisted, not as shown on screen.
        fun lu() = runBlocking { app.settingsRepository.settings.first() }
        // The getters are in the on-screen order of the five connection fields, so the lists
        // compare element by element.
        val champs = listOf<(NodeSettings) -> String>({ it.natsToken }, { it.natsUrl }, { it.coordinatorUrl }, { it.apiKey }, { it.ownerId })
        // Ce que montrent les champs ; ceux du raccordement sont les cinq derniers, par-dessus celui du nom.
        fun affiches() = compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().map { it.config[SemanticsProperties.EditableText].text }.takeLast(5)
        // Indexes from the end of all text fields: with the name plus five connection fields, six
        // in all, champ(0) is at index 1.
        fun champ(i: Int) = compose.onAllNodes(hasSetTextAction()).let { it[it.fetchSemanticsNodes().size - 5 + i] }
        try {
            coordinator.addEnrollCode("FLK-RACC01")
            runBlocking { app.settingsRepository.setOnboardingDone(true) }
            // Le service que l'appli demande tourne pendant la saisie.
            systeme.servicesDemandes()
            compose.onNodeWithText("Réglages").performClick()
            // Le nom, puis les cinq champs du raccordement tapés l'un après l'autre, en quelques tours.
            for (tour in 1..3) {
                // The first text field is the name field.
                compose.onNode(hasSetTextAction()).performScrollTo().performTextReplacement("Téléphone $tour")
                // The name is saved before the diagnostic is opened.
                compose.waitUntil(5_000) { lu().nodeName == "Téléphone $tour" }
                compose.onNodeWithText("Version").performScrollTo().performTouchInput { longClick() }
                compose.onNodeWithText("Raccorder à la main").performScrollTo().performClick()
                val valeurs = listOf("cle-$tour", "nats://127.0.0.1:$tour", if (tour == 3) coordinator.baseUrl else "http://127.0.0.1:$tour", "api-$tour", "proprio-$tour")
                valeurs.forEachIndexed { i, v -> champ(i).performScrollTo().performTextReplacement(v) }
                // After typing, a click on the first field comes before the persisted values are
                // checked.
                champ(0).performScrollTo().performClick()
                // runCatching swallows a timeout, so a mismatch is reported by the assertEquals
                // below with both lists.
                runCatching { compose.waitUntil(5_000) { champs.map { it(lu()) } == valeurs } }
                assertEquals(valeurs, champs.map { it(lu()) })
                // The displayed texts must equal the saved values.
                assertEquals(valeurs, affiches())
                compose.onNodeWithText("Revenir au diagnostic").performScrollTo().performClick()
                // Back in the settings, only the name field is left: takeLast(5) of a single field
                // is that field alone.
                compose.onNodeWithText("Revenir aux réglages").performScrollTo().performClick()
                assertEquals("Téléphone $tour", lu().nodeName)
                assertEquals(listOf("Téléphone $tour"), affiches())
            }
            // L'enrôlement écrit la clé et les adresses : les champs les montrent.
            compose.onNodeWithText("Version").performScrollTo().performTouchInput { longClick() }
            compose.onNodeWithText("Raccorder à la main").performScrollTo().performClick()
            // The app enrols with the code without its "FLK-" prefix.
            runBlocking { app.enrollment.enroller("RACC01") }
            compose.waitUntil(5_000) { affiches()[0] == "jeton-parc" }
            assertEquals(champs.map { it(lu()) }, affiches())
        } finally {
            systeme.arreter()
            coordinator.stop()
        }
    }
}
