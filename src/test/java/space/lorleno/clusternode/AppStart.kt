package space.lorleno.clusternode

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import space.lorleno.clusternode.protocol.ChatMessage
import stubs.coordinator.Coordinator

/**
 * The README's start command (tools/start), not a test: starts nats-server and the coordinator
 * stand-in on this machine, then runs the app under Robolectric as a phone does — the
 * Application, then MainActivity opened by an invite link, and the NodeService it starts — for
 * `start.seconds`, while the stand-in hands the node a chat job. Then prints the node's journal
 * and writes a picture of the screen to `start.png`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h820dp-xhdpi")
class AppStart {
    @Test
    fun run() {
        // The run length in seconds comes from the start.seconds system property and defaults to
        // 60; a non-numeric value fails here, before anything is started.
        val seconds = System.getProperty("start.seconds", "60").toLong()
        // A relative path such as the default is resolved against the working directory when
        // written.
        val png = File(System.getProperty("start.png", "target/screen.png"))
        val token = "start-" + System.nanoTime()
        val (nats, natsUrl) = Coordinator.natsServer(token)
        val coordinator = Coordinator(natsUrl, token).start()
        try {
            coordinator.systemProperties().forEach { (k, v) -> System.setProperty(k, v) }
            coordinator.addEnrollCode("FLK-START2")
            coordinator.addModel("stub-llm", "Modèle doublure", Coordinator.stubModel("llm", "ctx" to 2048, "dim" to 256))
            println("coordinator stand-in on ${coordinator.baseUrl}, nats-server on $natsUrl")

            val app = androidx.test.core.app.ApplicationProvider.getApplicationContext<ClusterNodeApp>()
            val systeme = Systeme(app)
            // The user's steps: the coordinator's address (page Raccordement), the invite link
            // that opens the app, the first run gone through, the invite's code sent.
            runBlocking { app.settingsRepository.setCoordinatorUrl(coordinator.baseUrl) }
            // The phone: charging, screen off, on Wi-Fi, with a model already on it.
            apteAuTravail(app)
            // The file name matches the model id registered above and selected next, so the
            // selected model is already on disk before the activity opens.
            File(app.modelStore.modelsDir, "stub-llm.gguf").writeBytes(Coordinator.stubModel("llm", "ctx" to 2048, "dim" to 256))
            runBlocking { app.settingsRepository.setSelectedModel("stub-llm") }
            val invite = Intent(Intent.ACTION_VIEW, Uri.parse("https://invitation.example/rejoindre/FLK-START2"))
            val activity = Robolectric.buildActivity(MainActivity::class.java, invite).setup().get()
            runBlocking { app.markOnboardingDone(); app.enrollment.enroller("START2") }
            val job = coordinator.submitChat(listOf(ChatMessage("user", "Bonjour, qui es-tu ?")))
            // The deadline is wall-clock time: with the default 60 s, the loop below runs for
            // about 600 turns of 100 ms.
            val end = System.currentTimeMillis() + Duration.ofSeconds(seconds).toMillis()
            while (System.currentTimeMillis() < end) {
                // The phone's system starts the services that the app asks for.
                systeme.servicesDemandes()
                // idleFor advances the main looper's clock by 100 ms, while the sleep gives the
                // real server threads 100 ms of real time.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                Thread.sleep(100)
            }
            println("== journal du nœud")
            app.controller.journal.events.value.forEach(::println)
            println("== travail rendu au parc: ${coordinator.results[job] ?: "aucun"}")
            val bitmap = capture(activity)
            // The parent folder is created first, so the default target/ path can be written even
            // on a fresh checkout.
            png.absoluteFile.parentFile.mkdirs()
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("== écran: ${png.absolutePath}")
        } finally {
            coordinator.stop()
            nats.destroy()
        }
    }
}
