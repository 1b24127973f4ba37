/*
 * Runs profileAndCalibrate against the app's controller and checks that the stored JSON profile
 * decodes with measured, positive fields and equals the profile the controller's UI state exposes.
 */
package space.lorleno.clusternode

import androidx.compose.runtime.State
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import space.lorleno.clusternode.node.NodeUiState
import space.lorleno.clusternode.protocol.DeviceProfile
import space.lorleno.clusternode.protocol.Protocol

@RunWith(RobolectricTestRunner::class)
class ProfileAndCalibrateTest {
    @Test fun aQuickMeasureSavesAProfileWithMeasuredFields() = runBlocking {
        val app = ApplicationProvider.getApplicationContext<ClusterNodeApp>()
        // Adapts the controller's UI flow to a Compose State that is read again on every access,
        // so the calibration sees live values.
        val ui = object : State<NodeUiState> { override val value get() = app.controller.ui.value }
        profileAndCalibrate(app.controller, false, ui)
        val profil = Protocol.json.decodeFromString(DeviceProfile.serializer(), app.settingsRepository.deviceProfile.first()!!)
        // The sustain time must be exactly 20 s.
        assertEquals(20.0, profil.sustainSeconds!!, 0.0)
        assertTrue(profil.memBandwidthGBs!! > 0 && profil.computeGFLOPS!! > 0 && profil.sustainRatio!! > 0)
        assertTrue(profil.durationMs > 0)
        assertEquals(profil, app.controller.ui.value.deviceProfile)
    }
}
