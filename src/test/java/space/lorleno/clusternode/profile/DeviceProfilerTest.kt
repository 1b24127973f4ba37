/*
 * Runs DeviceProfiler.profile on a plain Application, with very short sustain and sample windows
 * so the test stays quick. It records each progress callback and checks that every Step was
 * reported once, in declaration order. It also checks that each measured field came back positive
 * and that the profile returns the sustain time it was given.
 */
package space.lorleno.clusternode.profile

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class DeviceProfilerTest {
    @Test fun profilesWithMeasuredFields() = runBlocking {
        val steps = mutableListOf<DeviceProfiler.Step>()
        val p = DeviceProfiler(ApplicationProvider.getApplicationContext())
            .profile(sustainSeconds = 0.4, sampleSeconds = 0.2) { steps += it }
        assertEquals(DeviceProfiler.Step.entries, steps)
        assertTrue(p.memBandwidthGBs!! > 0 && p.memBandwidthThreads > 0)
        assertTrue(p.computeGFLOPS!! > 0)
        assertTrue(p.storageReadMBs!! > 0)
        assertTrue(p.sustainRatio!! > 0 && p.sustainSeconds == 0.4)
        val cpu = p.backends.single()
        // A single CPU backend is expected here, and its gain measured against itself is exactly
        // 1.0.
        assertEquals("cpu" to 1.0, cpu.type to cpu.gainVsCpu)
        assertTrue(p.durationMs > 0)
    }
}
