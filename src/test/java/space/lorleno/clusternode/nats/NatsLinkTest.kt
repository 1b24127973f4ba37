/*
 * Tests NatsLink against a nats-server process from Coordinator.natsServer with token "s3cret",
 * which returns the process and its URL. The first test connects and waits for the onConnected
 * callback. It then uses a second plain NATS connection as a responder to check request/reply, and
 * to check that subscribing a subject again replaces its handler. A wrong token must leave the
 * link DISCONNECTED, with lastError naming the authorization violation. normalizeNatsUrl is
 * checked for trimming and default ports.
 */
package space.lorleno.clusternode.nats

import android.app.Application
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.coordinator.Coordinator

/** Against Debian's nats-server, with token auth as the runs start it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NatsLinkTest {
    private val nats = Coordinator.natsServer("s3cret")
    private val server = nats.first
    private val url = nats.second

    @After
    fun stopServer() {
        // Kills the server process after each test, so no test sees another test's server.
        server.destroy()
    }

    @Test
    fun connectsWithTokenAndAnswersRequests() = runBlocking {
        val link = NatsLink()
        val connected = AtomicInteger()
        link.onConnected = { connected.incrementAndGet() }
        assertTrue(link.connect(url, "s3cret").isSuccess)
        assertTrue(link.isConnected)
        assertEquals(LinkState.CONNECTED, link.state.value)
        // The client calls its listener on a thread of its own, a moment after connect returns.
        withTimeout(5_000) { while (connected.get() == 0) delay(10) }
        // Exactly one call: the callback fires once per connection.
        assertEquals(1, connected.get())

        // A request reaches a responder through the server.
        val responder = io.nats.client.Nats.connect(
            io.nats.client.Options.Builder().server(url).token("s3cret".toCharArray()).build(),
        )
        responder.createDispatcher { m -> responder.publish(m.replyTo, "pong:${String(m.data)}".toByteArray()) }
            .subscribe("cluster.v1.ping")
        // flush returns once the server has the subscription, so the request below finds a
        // responder.
        responder.flush(Duration.ofSeconds(2))
        // A subject subscribed again, after another one, has only its new handler.
        val recus = CopyOnWriteArrayList<String>()
        link.subscribe("cluster.v1.a") { recus += "ancien $it" }
        link.subscribe("cluster.v1.b") { recus += "b $it" }
        link.subscribe("cluster.v1.a") { recus += "nouveau $it" }
        // request waits up to 5 s and returns the reply text, "pong:" followed by the payload.
        assertEquals("pong:x", link.request("cluster.v1.ping", "x", Duration.ofSeconds(5)))
        responder.publish("cluster.v1.a", "x".toByteArray())
        responder.flush(Duration.ofSeconds(2))
        withTimeout(5_000) { while (recus.isEmpty()) delay(10) }
        // The extra half second lets a second delivery arrive if the old handler still fired, so
        // the check below would catch it.
        delay(500)
        assertEquals(listOf("nouveau x"), recus)

        link.disconnect()
        assertFalse(link.isConnected)
        // Once disconnected, publish reports false instead of sending.
        assertFalse(link.publish("cluster.v1.t", "x"))
        responder.close()
    }

    @Test
    fun wrongTokenIsAnAuthorizationViolation() = runBlocking {
        val link = NatsLink()
        assertTrue(link.connect(url, "wrong").isFailure)
        assertEquals(LinkState.DISCONNECTED, link.state.value)
        // NodeController asks the coordinator about the key only on this text.
        assertTrue(link.lastError.value.orEmpty(), link.lastError.value.orEmpty().contains("Authorization Violation"))
    }

    @Test
    fun websocketUrlWithoutPortGetsTheSchemeDefault() {
        assertEquals("wss://nats.example:443/ws", normalizeNatsUrl(" wss://nats.example/ws "))
        assertEquals("ws://h:80", normalizeNatsUrl("ws://h"))
        assertEquals("ws://h:9222", normalizeNatsUrl("ws://h:9222"))
        assertEquals("nats://h", normalizeNatsUrl("nats://h"))
    }
}
