/*
 * Drives the join-a-cluster screen of the launched app under Robolectric in three ways: typing an
 * enrollment code, opening an invite link, and opening the QR scanner. Each test launches
 * MainActivity with onboarding already stored as done. It then waits on visible text or on app
 * state before acting, because the Compose tree and the enrollment flow settle asynchronously. The
 * pairing test also starts a local nats-server and a Coordinator, and points the app's settings at
 * that Coordinator. It tears all of them down in a finally block, so a failing assertion does not
 * leave processes behind.
 */
package space.lorleno.clusternode.ui

import android.Manifest
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import space.lorleno.clusternode.ClusterNodeApp
import space.lorleno.clusternode.MainActivity
import space.lorleno.clusternode.Systeme
import space.lorleno.clusternode.enroll.EnrollState
import stubs.coordinator.Coordinator

@RunWith(RobolectricTestRunner::class)
@Config(application = ClusterNodeApp::class)
class EcranRejoindreTest {
    /**
     * An empty rule sets no content itself: it attaches to whatever activity ActivityScenario
     * launches, so each test must call ouvrir before it queries any node.
     */
    @get:Rule val compose = createEmptyComposeRule()

    private val app: ClusterNodeApp get() = ApplicationProvider.getApplicationContext()
    /**
     * Lazy, so it is built on first use within a test, once the application exists.
     */
    private val systeme by lazy { Systeme(app) }

    /** L'appli ouverte, sa mise en route faite, par le lanceur ou par un lien. */
    private fun ouvrir(lien: String? = null): ActivityScenario<MainActivity> {
        // Stored before the launch, so the activity already finds the flag set when it starts.
        runBlocking { app.settingsRepository.setOnboardingDone(true) }
        val intent = Intent(app, MainActivity::class.java)
        // With a link, the explicit intent also becomes an ACTION_VIEW carrying that URI, as a
        // deep link would arrive. Without one, it stays a plain launch.
        lien?.let { intent.action = Intent.ACTION_VIEW; intent.data = Uri.parse(it) }
        return ActivityScenario.launch(intent)
    }

    /**
     * Polls the semantics tree for up to 30 s until at least one node shows exactly this text;
     * waitUntil throws on timeout, which fails the test.
     */
    private fun attendre(texte: String) =
        compose.waitUntil(30_000) { compose.onAllNodesWithText(texte).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Assumes the sheet has exactly one editable field and one clickable node with the text
     * "Rejoindre". An action on onNode fails if several nodes match.
     */
    private fun rejoindre(code: String) {
        // Clearing matters on the second call: the rejected code would otherwise stay in the field
        // ahead of the new one.
        compose.onNode(hasSetTextAction()).performTextClearance()
        compose.onNode(hasSetTextAction()).performTextInput(code)
        compose.onNode(hasText("Rejoindre") and hasClickAction()).performClick()
    }

    @Test fun aTypedCodePairsThePhoneAndTheNodeConnects() {
        // nanoTime makes the token differ on each run. The same value is the nats-server password
        // and, through the Coordinator's enroll reply, the nodeKey the phone must store.
        val token = "jeton-" + System.nanoTime()
        val (nats, natsUrl) = Coordinator.natsServer(token)
        // The Coordinator serves HTTP on an ephemeral port and subscribes to the cluster.v1
        // subjects on that server.
        val coordinator = Coordinator(natsUrl, token).start()
        try {
            // The Coordinator upper-cases the code and strips FLK-, so it stores PARE42, the form
            // the test types later.
            coordinator.addEnrollCode("FLK-PARE42")
            // Must be stored before the join sheet sends its request, or enrollment would target
            // another host.
            runBlocking { app.settingsRepository.setCoordinatorUrl(coordinator.baseUrl) }
            ouvrir()
            // Le système démarre le service que l'appli demande, sans clé encore.
            systeme.servicesDemandes()
            // The join sheet is reached through "Donné" and then "Rejoindre un parc".
            // performScrollTo brings the second node into view before the click.
            attendre("Donné")
            compose.onNodeWithText("Donné").performClick()
            compose.onNodeWithText("Rejoindre un parc").performScrollTo().performClick()

            // Un code que le parc ne connaît pas : son refus s'affiche.
            rejoindre("ZZZZ99")
            // Waits on the enrollment state rather than on the screen. The Coordinator answers an
            // unknown code with 404 and reason unknown_code.
            compose.waitUntil(30_000) { app.enrollment.state.value is EnrollState.Echec }
            // The expected text is read from the state itself, so the check does not depend on the
            // exact wording the app builds from the refusal.
            attendre((app.enrollment.state.value as EnrollState.Echec).message)

            // Typed without the FLK- prefix, it still matches the stored code. The Coordinator
            // marks the code used, so a second enrollment with it would get 410.
            rejoindre("PARE42")
            compose.waitUntil(30_000) { app.enrollment.state.value is EnrollState.Reussi }
            // The Coordinator returns its NATS token as nodeKey, so the stored natsToken must
            // equal the token the test created.
            assertEquals(token, runBlocking { app.settingsRepository.settings.first().natsToken })
            // L'enrôlement redemande le service, qui tourne déjà : le nœud, démarré une seule
            // fois, se relie au parc avec sa nouvelle clé.
            systeme.servicesDemandes()
            // A longer wait, because the node must connect to NATS with the new key and send
            // cluster.v1.register. The Coordinator records the node in registered only when the
            // key is not revoked and the protocol is 1.
            compose.waitUntil(90_000) { coordinator.registered.isNotEmpty() }
            // Counting journal events that end in " démarré" checks that the node started exactly
            // once and was not restarted by the second service request.
            assertEquals(1, app.controller.journal.events.value.count { it.message.endsWith(" démarré") })
        } finally {
            // Runs in finally, in reverse order of start, so the service, the HTTP server and the
            // nats-server process are stopped even when an assertion fails.
            systeme.arreter()
            coordinator.stop()
            nats.destroy()
        }
    }

    @Test fun anInviteLinkOpensTheSheetWithItsCode() {
        // No Coordinator runs here: only the reading of the link and the opening of the sheet are
        // checked. The path ends in FLK-PARE42, yet the field must hold PARE42.
        ouvrir("https://invitation.example/rejoindre/FLK-PARE42")
        attendre("L’invitation a apporté son code.")
        compose.onNode(hasSetTextAction() and hasText("PARE42")).assertExists()
    }

    @Test fun withTheCameraAllowedTheScannerOpensAndItsCrossGoesBackToTheCode() {
        // Robolectric's shadow grants the camera permission up front, so no permission request
        // stands between the button and the scanner.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        ouvrir()
        attendre("Donné")
        compose.onNodeWithText("Donné").performClick()
        compose.onNodeWithText("Rejoindre un parc").performScrollTo().performClick()
        compose.onNodeWithText("Scanner un QR code").performScrollTo().performClick()
        // CameraX trouve sa configuration par défaut : l'aperçu s'ouvre (vide, sans caméra ici).
        attendre("Vise le QR affiché sur l’autre appareil.")
        compose.onNodeWithText("Scanner l’invitation").assertExists()
        // The cross closes the scanner and returns to the code sheet, whose editable field must be
        // present again.
        compose.onNodeWithText("✕").performClick()
        compose.onNode(hasSetTextAction()).assertExists()
    }
}
