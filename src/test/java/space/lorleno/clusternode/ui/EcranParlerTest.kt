/*
 * Drives the Parler tab of MainActivity end to end under Robolectric. It covers replies from a
 * local stub model, a stopped reply, a fallback to an HTTP Coordinator stub, dictation from a
 * generated WAV, a bigger model fetched over mobile data, and a camera photo read after a
 * projector download. Each test prepares files and settings first, then calls ecran() to mark
 * onboarding done and wait for the empty-chat prompt. It types through ecrire and polls
 * app.chat.ui with attendre, since the screen follows the engine asynchronously. Systeme is
 * stopped after every test, and Coordinator stubs are stopped in finally blocks.
 */
package space.lorleno.clusternode.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.NetworkCapabilities
import android.os.BatteryManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import space.lorleno.clusternode.Tab
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.math.PI
import kotlin.math.sin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import space.lorleno.clusternode.ClusterNodeApp
import space.lorleno.clusternode.MainActivity
import space.lorleno.clusternode.Systeme
import space.lorleno.clusternode.reseau
import space.lorleno.clusternode.audio.RecorderState
import space.lorleno.clusternode.audio.Wav
import space.lorleno.clusternode.chat.ChatEngine
import space.lorleno.clusternode.chat.ConversationStore
import space.lorleno.clusternode.chat.TurnRole
import space.lorleno.clusternode.chat.TurnRoute
import stubs.coordinator.Coordinator

@RunWith(RobolectricTestRunner::class)
@Config(application = ClusterNodeApp::class)
class EcranParlerTest {
    /**
     * The rule launches MainActivity, so compose.activity is the real activity whose shadow
     * catches the camera intent later.
     */
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    private val app: ClusterNodeApp get() = ApplicationProvider.getApplicationContext()
    /**
     * Built on first use. fin() touches it after every test, so each test creates it and then
     * stops it.
     */
    private val systeme by lazy { Systeme(app) }

    @After fun fin() = systeme.arreter()

    /** L'appli ouverte sur l'onglet Parler, sa mise en route faite. */
    private fun ecran() {
        // The flag is written before waiting, so the app opens past onboarding onto the Parler
        // prompt.
        runBlocking { app.settingsRepository.setOnboardingDone(true) }
        voir("Pose une question.")
    }

    private fun ecrire(texte: String) {
        // The composer is the single node with a set-text action. Typing into it and then firing
        // the IME action sends the message.
        compose.onNode(hasSetTextAction()).performTextInput(texte)
        compose.onNode(hasSetTextAction()).performImeAction()
    }

    /**
     * Replies arrive asynchronously, so the limit is 30 s. waitUntil fails the test if the
     * condition never holds.
     */
    private fun attendre(condition: () -> Boolean) = compose.waitUntil(30_000) { condition() }

    /** Un texte de l'écran, une fois paru : l'écran suit l'état du moteur un peu après lui. */
    private fun voir(texte: String, substring: Boolean = false) = voir(hasText(texte, substring))

    private fun voir(quoi: SemanticsMatcher): SemanticsNodeInteraction {
        // Waits up to 10 s for at least one match. The returned onNode fails on use if more than
        // one node matches.
        compose.waitUntil(10_000) { compose.onAllNodes(quoi).fetchSemanticsNodes().isNotEmpty() }
        return compose.onNode(quoi)
    }

    /** Un modèle du moteur doublure, installé, et le service que l'appli a demandé, sans clé NATS. */
    private fun modeleLocal(dim: Int = 256) {
        // The stub model is written straight into the model directory with a 2048 context and the
        // given dim.
        File(app.modelStore.modelsDir, "doublure.gguf").writeBytes(Coordinator.stubModel("llm", "ctx" to 2048, "dim" to dim))
        runBlocking { app.settingsRepository.setNatsUrl("nats://127.0.0.1:1") }
        // The NATS URL is stored before servicesDemandes runs, so the services start with it.
        systeme.servicesDemandes()
    }

    @Test fun aTypedMessageGetsALocalAnswerThatSurvivesARestartUntilCleared() {
        modeleLocal()
        ecran()
        ecrire("le chat dort sur le tapis")
        // Two turns mean the question and its reply, and busy false means the stream has ended.
        attendre { app.chat.ui.value.turns.size == 2 && !app.chat.ui.value.busy }
        val reponse = app.chat.ui.value.turns.last()
        assertEquals(TurnRole.ASSISTANT to TurnRoute.LOCAL, reponse.role to reponse.route)
        // The stub model echoes the prompt, so the reply equals the question.
        assertEquals("le chat dort sur le tapis", reponse.text)
        assertTrue((reponse.tokPerSec ?: 0.0) > 0.0)
        voir("Copier").assertExists()
        // Le second message aussi : sa réponse paraît dans le fil, sous la question.
        ecrire("il pleut sur Lima")
        // Two nodes carry this text: the new question and its echoed reply, both in the thread.
        compose.waitUntil(30_000) { compose.onAllNodes(hasText("il pleut sur Lima")).fetchSemanticsNodes().size == 2 }
        assertEquals(TurnRoute.LOCAL, app.chat.ui.value.turns.last().route)

        // Après un redémarrage, un moteur neuf relit le fil.
        attendre { runBlocking { ConversationStore(app).load().size == 4 } }
        // A second ChatEngine over a new ConversationStore plays the app after a restart. Its
        // loaded turns must equal the live ones.
        val relu = ChatEngine(app.controller, app.settingsRepository, app.modelStore, ConversationStore(app), app.chat.media)
        runBlocking { relu.load() }
        assertEquals(app.chat.ui.value.turns, relu.ui.value.turns)

        voir("Effacer").performClick()
        attendre { app.chat.ui.value.turns.isEmpty() }
        voir("Pose une question.").assertExists()
        // Clearing empties the stored thread as well as the screen.
        assertEquals(emptyList<Any>(), runBlocking { ConversationStore(app).load() })
    }

    @Test fun aStoppedAnswerFreesTheEngineAndKeepsItsStart() {
        modeleLocal(dim = 2500)
        ecran()
        // A 200-word prompt echoes back as a long reply, so the stream can be caught while it is
        // in progress.
        ecrire((1..200).joinToString(" ") { "mot$it" })
        attendre { app.chat.ui.value.streaming.isNotEmpty() }
        // annuler is awaited, so the next read already sees the final state without polling.
        runBlocking { app.chat.annuler() }
        val etat = app.chat.ui.value
        assertFalse(etat.busy)
        assertTrue(etat.turns.last().canceled)
        // The canceled turn keeps its partial text, and the echo begins with mot1.
        assertTrue(etat.turns.last().text.startsWith("mot1"))
    }

    @Test fun withoutALocalModelTheParcAnswersAfterEnvoyer() {
        val coordinator = Coordinator(null, "jeton").start()
        // Counted down in finally as well, so the coroutines that hold the cores never outlive the
        // test.
        val occupes = CountDownLatch(1)
        try {
            coordinator.addEnrollCode("PARC42")
            val corps = """{"code":"PARC42"}""".toRequestBody("application/json".toMediaType())
            // Enrolling with the code returns JSON. The regex below cuts the apiKey out of it, and
            // the key is stored with the coordinator URL.
            val inscription = OkHttpClient().newCall(Request.Builder().url("${coordinator.baseUrl}/api/enroll").post(corps).build()).execute().body!!.string()
            runBlocking {
                app.settingsRepository.setCoordinatorUrl(coordinator.baseUrl)
                app.settingsRepository.setApiKey(Regex("\"apiKey\":\"([^\"]+)\"").find(inscription)!!.groupValues[1])
            }
            ecran()
            ecrire("bonjour")
            // A message that would leave the phone first asks for confirmation, and Envoyer gives
            // it.
            voir("Ce message va sortir de ce téléphone.").assertExists()
            voir("Envoyer").performClick()
            attendre { app.chat.ui.value.turns.size == 2 && !app.chat.ui.value.busy }
            val reponse = app.chat.ui.value.turns.last()
            assertEquals("Le parc a reçu 2 message(s). Vous avez écrit : bonjour", reponse.text)
            // The turn is routed to PARC, and its node name comes from the coordinator stub.
            assertEquals(TurnRoute.PARC to "doublure", reponse.route to reponse.nodeName)
            voir("sur doublure").assertExists()

            // Stopped before its work could start, on a phone whose cores are all busy: the turn
            // closes, and the next message goes out.
            app.chat.submit("encore")
            attendre { app.chat.ui.value.confirmation != null }
            // Dispatchers.Default runs one thread per core, with at least two. This many
            // coroutines parked on occupes leave it no free thread. tenus proves they have all
            // started before the stop is issued.
            val coeurs = Runtime.getRuntime().availableProcessors().coerceAtLeast(2)
            val tenus = CountDownLatch(coeurs)
            repeat(coeurs) { CoroutineScope(Dispatchers.Default).launch { tenus.countDown(); occupes.await() } }
            assertTrue(tenus.await(10, TimeUnit.SECONDS))
            // Confirming schedules the send, but its work cannot start while every Default thread
            // is held.
            app.chat.confirmerParc()
            // Unconfined runs annuler on this thread up to its first suspension, so the cancel is
            // issued before the cores are freed on the next line.
            val arret = CoroutineScope(Dispatchers.Unconfined).launch { app.chat.annuler() }
            occupes.countDown()
            runBlocking { arret.join() }
            // The turn closes even though its work never ran.
            assertFalse(app.chat.ui.value.busy)
            // The same text is sent again and must reach the coordinator, so the canceled send
            // left the engine usable.
            app.chat.submit("encore")
            attendre { app.chat.ui.value.confirmation != null }
            app.chat.confirmerParc()
            attendre { app.chat.ui.value.turns.last().text.endsWith("Vous avez écrit : encore") }
        } finally {
            occupes.countDown()
            coordinator.stop()
        }
    }

    @Test fun aDictationFillsTheComposer() {
        // Le transcripteur doublure installé, et une voix faite à la main à la place du micro.
        val media = app.controller.media
        // The stub whisper model is written at the path media gives for this name. refresh then
        // lets media find it.
        media.transcriberFile("doublure-whisper").apply { parentFile!!.mkdirs() }
            .writeBytes(Coordinator.stubModel("whisper", "lang" to "fr"))
        media.refresh()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The recorder reads this generated WAV instead of the microphone.
        app.chat.media.recorder.injection = voix(File(app.cacheDir, "voix-test.wav"))
        ecran()
        attendre { app.chat.media.state.value.transcriptionReady }

        // Les ronds cliquables du composeur : joindre, le champ, le micro.
        dernierRond().performClick()
        // Stops only after the recorder reports at least 1200 ms elapsed.
        attendre { (app.chat.media.recorder.state.value as? RecorderState.Recording)?.elapsedMs?.let { it >= 1_200 } == true }
        // Pendant l'écoute : la croix, puis la coche qui finit.
        dernierRond().performClick()
        // The composer stays empty while it listens or transcribes, so non-blank text means the
        // transcription filled it.
        attendre { saisie().isNotBlank() }
    }

    /** Le dernier élément cliquable hors de la barre d'onglets, ou l'un de ceux qui le précèdent. */
    private fun dernierRond(avant: Int = 0) = Tab.entries.fold(hasClickAction()) { m, t -> m and !hasText(t.label) and !hasAnyDescendant(hasText(t.label)) }
        .let { compose.onAllNodes(it) }.let { it[it.fetchSemanticsNodes().size - 1 - avant] }

    @Test fun mieuxRepondreAsksOnMobileDataThenDownloadsTheBetterModelUntilRevenirAuRapide() {
        val coordinator = Coordinator(null, "jeton").start()
        try {
            // The same stub model with a 4096 context, served by the coordinator as grand.
            val grand = Coordinator.stubModel("llm", "ctx" to 4096, "dim" to 256)
            coordinator.addModel("grand", "Grand modèle", grand)
            // The active network is cellular, so the better-model download has to ask first.
            reseau(app, NetworkCapabilities.TRANSPORT_CELLULAR)
            shadowOf(app.getSystemService(BatteryManager::class.java)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80)
            runBlocking {
                app.settingsRepository.setSelectedModel("doublure")
                // The better model is advertised through settings, with its download URL on the
                // coordinator and its size in bytes.
                app.settingsRepository.setModeleMeilleur("grand", "Grand modèle", "${coordinator.baseUrl}/files/grand.gguf", grand.size.toLong())
            }
            modeleLocal()
            ecran()
            // Waits until telemetry has seen the cellular network, so the button takes the asking
            // path.
            attendre { app.controller.ui.value.snapshot?.network == "cellular" }
            ecrire("le chat dort")
            attendre { app.chat.ui.value.turns.size == 2 && !app.chat.ui.value.busy }

            // Sur le réseau mobile, le téléchargement attend un oui.
            voir(hasText("Mieux répondre", substring = true) and isEnabled()).performClick()
            attendre { app.chat.ui.value.confirmationReseau != null }
            voir("Plus tard").performClick()
            attendre { app.chat.ui.value.confirmationReseau == null }
            // Plus tard leaves grand undownloaded.
            assertFalse(app.modelStore.models.value.any { it.id == "grand" })
            voir(hasText("Mieux répondre", substring = true) and isEnabled()).performClick()
            attendre { app.chat.ui.value.confirmationReseau != null }
            voir("Télécharger").performClick()
            // Done when the latest turn comes from grand and neither the download nor the reply is
            // still running.
            attendre { app.chat.ui.value.turns.last().model == "grand" && !app.chat.ui.value.mieuxEnCours && !app.chat.ui.value.busy }
            // La réponse du grand modèle vient après celle du rapide, sur la même question.
            assertEquals(listOf("le chat dort", "le chat dort", "le chat dort"), app.chat.ui.value.turns.map { it.text })

            voir("Revenir au rapide").performClick()
            // Revenir au rapide must reload doublure into the controller.
            attendre { app.controller.ui.value.loadedModel == "doublure" }
        } finally {
            coordinator.stop()
        }
    }

    @Test fun aPhotoFromTheCameraIsReadAfterTheProjectorDownload() {
        val coordinator = Coordinator(null, "jeton").start()
        try {
            val modele = Coordinator.stubModel("llm", "ctx" to 4096, "dim" to 256)
            // The model is served together with an mmproj projector file set to 16 image tokens.
            coordinator.addModel("doublure", "Doublure", modele, mmproj = Coordinator.stubModel("mmproj", "image_tokens" to 16))
            // The coordinator's system properties are set before the forced catalog reload. They
            // are cleared in finally so later tests do not see them.
            coordinator.systemProperties().forEach { (k, v) -> System.setProperty(k, v) }
            runBlocking { app.modelCatalog.load(force = true) }
            runBlocking { app.settingsRepository.setSelectedModel("doublure") }
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
            modeleLocal()
            ecran()
            // The model can take images here, but its projector is not downloaded yet. visionReady
            // only turns true after the download below.
            attendre { app.chat.media.state.value.visionPossible }

            // Joindre, l'appareil photo : il écrit dans l'URI que l'appli lui confie.
            dernierRond(avant = 2).performClick()
            voir("Appareil photo").performClick()
            // The camera intent is read from the activity's shadow, and the app has put the target
            // Uri in EXTRA_OUTPUT.
            val prise = shadowOf(compose.activity).nextStartedActivityForResult
            val uri = prise.intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT, android.net.Uri::class.java)!!
            // A 32×32 PNG written to that Uri serves as the photo. RESULT_OK is then delivered to
            // the activity.
            app.contentResolver.openOutputStream(uri)!!.use { Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
            shadowOf(compose.activity).receiveResult(prise.intent, Activity.RESULT_OK, Intent())

            // Le projecteur manque : on le télécharge, puis la question part avec la photo.
            voir("Pour lire les photos", substring = true)
            voir("Télécharger").performClick()
            attendre { app.chat.media.state.value.visionReady }
            ecrire("que vois-tu ?")
            attendre { app.chat.ui.value.turns.size == 2 && !app.chat.ui.value.busy }
            // The question turn carries exactly the one photo.
            assertEquals(1, app.chat.ui.value.turns.first().images.size)
            // The reply mentions an "[image 1" marker, so the photo went out with the question.
            assertTrue(app.chat.ui.value.turns.last().text, app.chat.ui.value.turns.last().text.contains("[image 1"))
        } finally {
            coordinator.systemProperties().keys.forEach(System::clearProperty)
            coordinator.stop()
        }
    }

    /** Le texte du composeur ; vide tant que l'écoute ou la transcription le remplace. */
    private fun saisie(): String = compose.onAllNodes(hasSetTextAction(), useUnmergedTree = true).fetchSemanticsNodes()
        .firstNotNullOfOrNull { it.config.getOrNull(SemanticsProperties.EditableText)?.text }.orEmpty()

    /** Une seconde de 440 Hz à 16 kHz, en WAV mono 16 bits. */
    private fun voix(fichier: File): File {
        // 16 000 samples make one second at 16 kHz. An amplitude of 12 000 stays inside the 16-bit
        // range of ±32 767.
        val echantillons = ShortArray(16_000) { (sin(2 * PI * 440 * it / 16_000) * 12_000).toInt().toShort() }
        RandomAccessFile(fichier, "rw").use { out ->
            out.setLength(0)
            // The header is written for a data size of 32 000 bytes, two per sample.
            Wav.writeHeader(out, echantillons.size * 2L)
            // The samples start right after the 44-byte header.
            out.seek(44)
            val octets = ByteArray(echantillons.size * 2)
            // Each sample is written little-endian, low byte first, as 16-bit PCM in WAV requires.
            echantillons.forEachIndexed { i, s -> octets[2 * i] = s.toByte(); octets[2 * i + 1] = (s.toInt() shr 8).toByte() }
            out.write(octets)
        }
        return fichier
    }
}
