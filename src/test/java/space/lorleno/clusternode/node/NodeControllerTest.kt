/*
 * Runs the whole node against a nats-server process and a Coordinator on loopback. Each test
 * starts from the settings of a node in service, with a small llm model selected and a whisper
 * model ready for transcription, on a device made fit for work by apteAuTravail. Jobs are
 * submitted through the coordinator and their results awaited there. The tests cover a chat job, a
 * WAV transcription, abort and pause/resume orders sent mid-job, and stopping the service mid-job.
 * They also cover a revoked node withdrawing, and a refused key leading to withdrawal only once
 * the coordinator can answer.
 */
package space.lorleno.clusternode.node

import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.io.RandomAccessFile
import kotlin.math.PI
import kotlin.math.sin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import space.lorleno.clusternode.ClusterNodeApp
import space.lorleno.clusternode.Systeme
import space.lorleno.clusternode.apteAuTravail
import space.lorleno.clusternode.audio.Wav
import space.lorleno.clusternode.data.Retrait
import space.lorleno.clusternode.protocol.ChatMessage
import space.lorleno.clusternode.protocol.NodeState
import space.lorleno.clusternode.service.NodeService
import stubs.coordinator.Coordinator

/** The node at work against Debian's nats-server and the coordinator stand-in. */
@RunWith(RobolectricTestRunner::class)
class NodeControllerTest {
    /**
     * The NATS token shared by the server process, the coordinator and the node's settings.
     */
    private val token = "s3cret"
    private lateinit var server: Process
    private lateinit var natsUrl: String
    private lateinit var coordinator: Coordinator
    private lateinit var app: ClusterNodeApp
    /**
     * SupervisorJob keeps one failing child from cancelling the others. tearDown cancels the whole
     * scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private lateinit var nodeId: String

    @Before fun setUp() = runBlocking {
        // natsServer returns the process and its URL, so each test gets a fresh server.
        Coordinator.natsServer(token).let { (p, url) -> server = p; natsUrl = url }
        // The coordinator connects to that same server with the same token.
        coordinator = Coordinator(natsUrl, token).start()
        app = ApplicationProvider.getApplicationContext()
        // Robolectric leaves it unset; the engine hands it to the native library.
        app.applicationInfo.nativeLibraryDir = app.filesDir.path
        // A phone fit for work: charging, screen off, on Wi-Fi.
        apteAuTravail(app)

        val repo = app.settingsRepository
        // The settings store outlives each test's Application: start from a node in service.
        repo.setRetrait(null)
        repo.setPaused(false)
        repo.setNatsUrl(natsUrl)
        repo.setNatsToken(token)
        repo.setCoordinatorUrl(coordinator.baseUrl)
        // The model file is written where ModelStore looks and then selected, so no download
        // happens.
        File(app.modelStore.modelsDir, "m.gguf").writeBytes(Coordinator.stubModel("llm", "ctx" to 512))
        repo.setSelectedModel("m")
        // The whisper model goes in the transcriber folder, where transcription jobs look for it.
        File(app.controller.media.transcriberDir, "w.bin").writeBytes(Coordinator.stubModel("whisper", "lang" to "fr"))
        // The id the coordinator lists once the node registers. Waits and control orders are keyed
        // on it.
        nodeId = repo.ensureNodeId()
    }

    @After fun tearDown() = runBlocking {
        // runCatching lets the rest of teardown run even if the controller failed or never
        // started.
        runCatching { app.controller.stop() }
        scope.cancel()
        coordinator.stop()
        server.destroy()
        // Makes runBlocking return Unit, so tearDown has the void shape JUnit expects of an @After
        // method.
        Unit
    }

    /**
     * Polls every 50 ms on the calling thread. After timeoutMs, 20 s by default, check throws
     * "timed out: " followed by the label.
     */
    private fun waitFor(what: String, timeoutMs: Long = 20_000, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!ok()) {
            check(System.currentTimeMillis() < end) { "timed out: $what" }
            Thread.sleep(50)
        }
    }

    private fun started() {
        runBlocking { app.controller.start(scope) }
        // start returns before registration happens, and jobs are submitted only once the node is
        // registered.
        waitFor("registration") { nodeId in coordinator.registered }
    }

    @Test fun chatJob() {
        started()
        val jobId = coordinator.submitChat(listOf(ChatMessage("user", "the cat sleeps on the mat")))
        val result = coordinator.awaitResult(jobId)!!
        assertTrue(result.error, result.ok)
        assertEquals("the cat sleeps on the mat", result.content)
        // progress gathers the streamed deltas, which must join into the final content.
        assertEquals("the cat sleeps on the mat", coordinator.progress[jobId].toString())
        // Six words give six completion tokens, as LlamaEngine produces with such a model.
        assertEquals(6, result.usage!!.completionTokens)
    }

    @Test fun transcriptionJob() {
        started()
        // 0.5 s of silence, then 1 s of a 440 Hz tone, as a 16 kHz PCM16 WAV.
        val pcm = ByteArray(24_000 * 2)
        for (i in 8_000 until 24_000) {
            // Sample i falls at time i / 16000 s. An amplitude of 16,000 stays inside the signed
            // 16-bit range.
            val s = (sin(2 * PI * 440 * i / 16_000) * 16_000).toInt()
            // Little-endian order: the low byte first, then the high byte.
            pcm[i * 2] = s.toByte(); pcm[i * 2 + 1] = (s shr 8).toByte()
        }
        val wav = File(app.cacheDir, "a.wav")
        // The header is written with the data length, 48,000 bytes, before the samples.
        RandomAccessFile(wav, "rw").use { Wav.writeHeader(it, pcm.size.toLong()); it.write(pcm) }
        val jobId = coordinator.submitTranscription(wav.readBytes())
        val result = coordinator.awaitResult(jobId)!!
        assertTrue(result.error, result.ok)
        assertTrue(result.content!!, result.content!!.contains("about 440 Hz"))
        // 24,000 samples at 16 samples per ms gives 1500 ms.
        assertEquals(1500L, result.audioMs)
    }

    /** Starts the node on a model wide enough, with a message long enough, that the answer takes seconds; returns once it has begun. */
    private fun slowJob(start: () -> Unit = ::started): String {
        // Rewrites m.gguf with ctx and dim of 2048 before start, so the node loads this slower
        // model.
        File(app.modelStore.modelsDir, "m.gguf").writeBytes(Coordinator.stubModel("llm", "ctx" to 2048, "dim" to 2048))
        start()
        // Words "mot1" to "mot600", which the answer repeats, so generation takes seconds.
        val jobId = coordinator.submitChat(listOf(ChatMessage("user", (1..600).joinToString(" ") { "mot$it" })))
        // Waits until "mot3" has streamed, so the job is surely running when the test acts on it.
        waitFor("generation") { coordinator.progress[jobId]?.contains("mot3") == true }
        return jobId
    }

    @Test fun abortOrderEndsTheRunningJobWithItsTextAndTheNodeWorksOn() {
        val jobId = slowJob()
        coordinator.sendControl(nodeId, "abort", jobId)
        val result = coordinator.awaitResult(jobId)!!
        assertEquals("abort", result.finishReason)
        // The abort keeps the text produced so far: it begins with the first words and never
        // reaches "mot600".
        assertTrue(result.content!!, result.content!!.startsWith("mot1 mot2 mot3") && !result.content!!.endsWith("mot600"))
        // The node must return to IDLE and take the next job.
        waitFor("idle") { app.controller.ui.value.state == NodeState.IDLE }
        val next = coordinator.submitChat(listOf(ChatMessage("user", "hello there")))
        assertEquals("hello there", coordinator.awaitResult(next)?.content)
    }

    @Test fun pauseMidJobStopsItAndPoppingAndResumeTakesWorkAgain() {
        val running = slowJob()
        coordinator.sendControl(nodeId, "pause")
        // A pause order aborts the running job.
        assertEquals("abort", coordinator.awaitResult(running)?.finishReason)
        waitFor("paused") { app.controller.ui.value.state == NodeState.PAUSED }
        val jobId = coordinator.submitChat(listOf(ChatMessage("user", "hello there")))
        // A paused node takes no job, so there is no result within 4 s. The same job is answered
        // after resume.
        assertNull(coordinator.awaitResult(jobId, 4_000))
        coordinator.sendControl(nodeId, "resume")
        assertEquals("hello there", coordinator.awaitResult(jobId)?.content)
    }

    @Test fun theServiceStoppedMidJobLeavesNoNotification() {
        val systeme = Systeme(app)
        slowJob {
            NodeService.start(app)
            systeme.servicesDemandes()
            waitFor("registration") { nodeId in coordinator.registered }
        }
        // As a withdrawal does: the service is asked to stop, then the system destroys it.
        NodeService.stop(app)
        systeme.servicesDemandes()
        systeme.arreter()
        // The second's wait gives any late notification update time to land before the check.
        Thread.sleep(1_000)
        // No notification is left, even though a job was running when the service stopped.
        assertEquals(emptyList<Any>(), shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications)
    }

    @Test fun revokedWithdrawsTheNode() {
        started()
        coordinator.sendControl(nodeId, "revoked")
        // Withdrawal is seen through the cleared token, and the retrait is then RETIRE.
        waitFor("withdrawal") { runBlocking { app.settingsRepository.settings.first() }.natsToken.isEmpty() }
        val s = runBlocking { app.settingsRepository.settings.first() }
        assertEquals(Retrait.RETIRE, s.retrait)
        // The token is cleared before the link is closed.
        waitFor("disconnection") { !app.controller.link.isConnected }
    }

    @Test fun aRefusedUnknownKeyWithdrawsTheNode() {
        // A token that nats-server refuses.
        runBlocking { app.settingsRepository.setNatsToken("not-a-key") }
        // An address without its scheme: the key's status gets no answer, the node stays and retries.
        runBlocking { app.settingsRepository.setCoordinatorUrl(coordinator.baseUrl.removePrefix("http://")) }
        runBlocking { app.controller.start(scope) }
        // Waits for the event line ending "pas de réponse", which the node logs when the
        // key-status check gets no answer.
        waitFor("no answer") { app.controller.events.value.any { it.message.endsWith("pas de réponse") } }
        // With no answer there is no verdict, so the retrait stays unset.
        assertNull(runBlocking { app.settingsRepository.settings.first() }.retrait)
        // Once the URL is reachable, the coordinator can answer that it does not know the key.
        runBlocking { app.settingsRepository.setCoordinatorUrl(coordinator.baseUrl) }
        // nats-server refuses the token, the coordinator does not know the key.
        waitFor("withdrawal") { runBlocking { app.settingsRepository.settings.first() }.retrait == Retrait.INCONNU }
        // The node never registered with the refused token.
        assertTrue(nodeId !in coordinator.registered)
    }
}
