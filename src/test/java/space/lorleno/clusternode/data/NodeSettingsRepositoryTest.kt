/*
 * Checks that NodeSettingsRepository persists its values, by reading each one back through a new
 * repository on the same context. The first test also shows how values are cleaned on write:
 * surrounding spaces are trimmed and a trailing slash is dropped from the coordinator URL. It
 * shows that null clears the retrait, the selected model and the calibration. The second test
 * shows setPret(false) pausing the node and setPret(true) restoring the default policy. The third
 * shows that ensureNodeId yields one stable id.
 */
package space.lorleno.clusternode.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class NodeSettingsRepositoryTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun raccordementAndSwitchesReadBackFromANewRepository() = runBlocking {
        val repo = NodeSettingsRepository(context)
        repo.setNatsUrl(" nats://127.0.0.1:4222 ")
        repo.setNatsToken("jeton")
        repo.setCoordinatorUrl("http://127.0.0.1:8080/")
        repo.setApiKey(" cle ")
        repo.setOwnerId("moi")
        repo.setNodeName("Mon téléphone")
        repo.setTemoin(false)
        repo.setRequireCharging(false)
        repo.setAllowMobileData(true)
        repo.setAllowWhenScreenOn(true)
        repo.setRetrait(Retrait.RETIRE)
        repo.setSelectedModel("m1")
        repo.addContribution(tokens = 12, workMs = 500)

        val again = NodeSettingsRepository(context)
        val s = again.settings.first()
        assertEquals("nats://127.0.0.1:4222", s.natsUrl)
        assertEquals("jeton", s.natsToken)
        assertEquals("http://127.0.0.1:8080", s.coordinatorUrl)
        assertEquals("cle", s.apiKey)
        assertEquals("moi", s.ownerId)
        assertEquals("Mon téléphone", s.nodeName)
        assertFalse(s.temoin)
        assertFalse(s.requireCharging)
        assertTrue(s.allowMobileData)
        assertTrue(s.allowWhenScreenOn)
        assertEquals(Retrait.RETIRE, s.retrait)
        assertEquals("m1", s.selectedModelId)
        // The checks use bounds, not exact counts, so they hold whatever the store had already
        // counted. `since` must be set once a contribution is recorded.
        assertTrue(again.contribution.first().let { it.jobs >= 1 && it.tokens >= 12 && it.since > 0 })

        // Les appelants passent null pour effacer.
        again.setRetrait(null)
        again.setSelectedModel(null)
        again.setCalibration(null)
        // Read through the first repository after clearing through the second, which shows both
        // instances share one store.
        val cleared = repo.settings.first()
        assertNull(cleared.retrait)
        assertNull(cleared.selectedModelId)
        assertNull(repo.calibration.first())
    }

    @Test
    fun preterPausesAndResumesWithTheDefaultPolicy() = runBlocking {
        val repo = NodeSettingsRepository(context)
        repo.setOnboardingDone(true)
        repo.setAllowMobileData(true)
        // Mobile data was just allowed, so the check after resuming can see the default policy
        // turn it back off.
        repo.setPret(false)
        val pause = repo.settings.first()
        assertTrue(pause.paused)
        assertFalse(pause.pret)
        assertTrue(pause.onboardingDone)

        repo.setPret(true)
        val prete = repo.settings.first()
        assertTrue(prete.pret)
        assertTrue(prete.politiqueParDefaut)
        // Resuming with setPret(true) applies the default policy: mobile data is off again, but
        // onboarding stays done.
        assertFalse(prete.allowMobileData)
        assertTrue(prete.onboardingDone)
    }

    @Test
    fun nodeIdIsEnsuredOnce() = runBlocking {
        val repo = NodeSettingsRepository(context)
        val id = repo.ensureNodeId()
        // A second repository returns the same id, so the id is stored on the first call and
        // reused after that.
        assertEquals(id, NodeSettingsRepository(context).ensureNodeId())
        assertEquals(id, repo.settings.first().nodeId)
    }
}
