/*
 * Checks that Temoin sends its noted gestures to the coordinator only while the temoin setting is
 * on. Coordinator is started with key "cle", and its system properties are copied into the JVM
 * before the app is used. mode() changes the setting and then waits for Temoin.actif to follow,
 * since the change reaches Temoin asynchronously. A batch sent once is not sent again, and notes
 * taken while the mode is off are not sent.
 */
package space.lorleno.clusternode.data

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import space.lorleno.clusternode.ClusterNodeApp
import stubs.coordinator.Coordinator

@RunWith(RobolectricTestRunner::class)
class TemoinTest {
    /**
     * Done in the field initializer, so the properties are set before any test touches the
     * application.
     */
    private val coord = Coordinator(null, "cle").start().also { c ->
        c.systemProperties().forEach { (k, v) -> System.setProperty(k, v) }
    }

    @After fun fin() = coord.stop()

    private suspend fun mode(app: ClusterNodeApp, actif: Boolean) {
        app.settingsRepository.setTemoin(actif)
        // Polls every 20 ms. withTimeout fails the test if Temoin has not followed the setting
        // within 5 s.
        withTimeout(5_000) { while (Temoin.actif != actif) delay(20) }
    }

    @Test fun aBatchIsSentOnlyWhileTheModeIsOn() = runBlocking {
        val app = ApplicationProvider.getApplicationContext<ClusterNodeApp>()
        mode(app, true)
        Temoin.noter("banc", "relevé", "envoyé")
        assertTrue(Temoin.envoyer())
        val lot = coord.temoins.single()
        val gestes = lot["gestes"]!!.jsonArray.map { it.jsonObject }
        assertTrue(gestes.any { it["ecran"]!!.jsonPrimitive.content == "banc" && it["detail"]!!.jsonPrimitive.content == "envoyé" })
        // What was sent is not sent again.
        assertFalse(Temoin.envoyer())

        mode(app, false)
        Temoin.noter("banc", "relevé", "gardé ici")
        assertFalse(Temoin.envoyer())
        // Still one batch: the note taken while off never reached the coordinator.
        assertEquals(1, coord.temoins.size)
    }
}
