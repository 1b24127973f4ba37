package space.lorleno.clusternode.chat

import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import space.lorleno.clusternode.protocol.ChatMessage
import stubs.coordinator.Coordinator

class ClusterChatApiTest {
    private val coordinator = Coordinator(null, "jeton").start()

    @After fun stop() = coordinator.stop()

    /** Une clé d'API, obtenue comme l'appli : par un code d'appariement. */
    private fun apiKey(): String {
        coordinator.addEnrollCode("ABC123")
        val body = """{"code":"ABC123"}""".toRequestBody("application/json".toMediaType())
        val reponse = OkHttpClient().newCall(Request.Builder().url("${coordinator.baseUrl}/api/enroll").post(body).build()).execute()
        // The key is pulled from the JSON reply with a regex; a reply without it fails the test on
        // !!.
        return Regex("\"apiKey\":\"([^\"]+)\"").find(reponse.body!!.string())!!.groupValues[1]
    }

    private fun stream(key: String, deltas: MutableList<String>) = runBlocking {
        ClusterChatApi().stream(
            coordinator.baseUrl, key, "auto",
            listOf(ChatMessage("system", "Sois bref."), ChatMessage("user", "bonjour le parc")),
            512, 0.7f, true, 10_000,
        ) { deltas += it }
    }

    @Test fun streamsTheAnswerOfTheParc() {
        val deltas = mutableListOf<String>()
        val outcome = stream(apiKey(), deltas).getOrThrow()
        assertEquals("Le parc a reçu 2 message(s). Vous avez écrit : bonjour le parc", outcome.content)
        assertEquals(outcome.content, deltas.joinToString(""))
        // Each streamed delta counts as one token.
        assertEquals(deltas.size, outcome.tokens)
        assertEquals("doublure", outcome.nodeName)
    }

    @Test fun aRefusedKeyFailsWithTheServersMessage() {
        val deltas = mutableListOf<String>()
        val resultat = stream("inconnue", deltas)
        // The failure carries the server's message, and no delta was delivered.
        assertEquals("Clé d’API inconnue.", resultat.exceptionOrNull()?.message)
        assertEquals(emptyList<String>(), deltas)
    }
}
