/*
 * Checks EnrollmentManager against an in-test HTTP server on /api/enroll. The server answers 200
 * with a full link only when the request body holds the quoted code "FLK-ABCD23", and 404 with
 * "unknown_code" otherwise. A wrong code ends in Echec with INCONNU and leaves the NATS token
 * empty. A good code, deposited first as the incoming code, saves every field of the answer,
 * clears the retrait and empties codeEntrant. A separate check reads a 404 with no body as
 * "unavailable, not yet".
 */
package space.lorleno.clusternode.enroll

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import space.lorleno.clusternode.data.NodeSettingsRepository
import space.lorleno.clusternode.data.Retrait

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class EnrollmentManagerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    /** Coordinateur d'essai : connaît le seul code FLK-ABCD23. */
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/api/enroll") { ex ->
            val body = ex.requestBody.readBytes().decodeToString()
            // For enroller("ABCD23") to succeed, the request body must carry the code as
            // "FLK-ABCD23".
            val (status, answer) = if (body.contains("\"FLK-ABCD23\"")) {
                200 to """{"nodeKey":"nk-1","apiKey":"ak-1","ownerId":"o-1","natsUrl":"nats://127.0.0.1:4299",""" +
                    """"coordinatorUrl":"$url","nodeName":"Salon"}"""
            } else {
                404 to """{"error":"unknown_code"}"""
            }
            val bytes = answer.toByteArray()
            ex.sendResponseHeaders(status, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        start()
    }
    /**
     * A getter, so the port is read from the bound server each time it is used.
     */
    private val url: String get() = "http://127.0.0.1:${server.address.port}"

    @After fun stop() = server.stop(0)

    @Test
    fun aWrongCodeIsRefusedAndAGoodOneSavesTheLink() = runBlocking {
        val repo = NodeSettingsRepository(context)
        repo.setCoordinatorUrl(url)
        // The test starts with an empty token and an INCONNU retrait, so it can see exactly which
        // values enrolment changes.
        repo.setNatsToken("")
        repo.setRetrait(Retrait.INCONNU)
        val manager = EnrollmentManager(context, repo)

        manager.enroller("ZZZZ99")
        val echec = manager.state.value as EnrollState.Echec
        assertEquals(RefusEnrolement.INCONNU, echec.raison)
        // A refused code must leave the token untouched.
        assertEquals("", repo.settings.first().natsToken)

        manager.deposerCodeEntrant("ABCD23")
        manager.enroller("ABCD23")
        assertEquals(EnrollState.Reussi("Salon"), manager.state.value)
        val s = repo.settings.first()
        assertEquals("Salon", s.nodeName)
        assertEquals("o-1", s.ownerId)
        assertEquals(url, s.coordinatorUrl)
        assertEquals("ak-1", s.apiKey)
        assertEquals("nats://127.0.0.1:4299", s.natsUrl)
        assertEquals("nk-1", s.natsToken)
        // A successful enrolment clears the earlier INCONNU retrait.
        assertNull(s.retrait)
        assertNull(manager.codeEntrant.value)
    }

    @Test
    fun aBodilessRefusalIsUnavailable() {
        // interpreter is called directly with status 404 and an empty body, with no network
        // involved.
        val r = EnrollmentApi().interpreter(404, "") as EnrollOutcome.Indisponible
        assertTrue(r.pasEncore)
    }
}
