/*
 * Feeds TelemetryReader through Robolectric shadows of the battery, power, connectivity and
 * activity managers, plus a sticky battery broadcast. It then reads one DeviceSnapshot and checks
 * that each field maps from its source. The second test leaves the battery unset and the network
 * absent. It expects -1, null and "none" rather than invented values, and expects the reader to
 * list the signals it could not read.
 */
package space.lorleno.clusternode.telemetry

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.content.Intent
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.PowerManager
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import space.lorleno.clusternode.reseau

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TelemetryReaderTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun readsTheDeviceServices() {
        shadowOf(context.getSystemService(BatteryManager::class.java)).apply {
            setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 55)
            setIsCharging(true)
        }
        // The plug type and temperature come from the sticky ACTION_BATTERY_CHANGED intent. The
        // temperature is given in tenths of a degree, so 371 reads back as 37.1 °C.
        context.sendStickyBroadcast(
            Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 371),
        )
        shadowOf(context.getSystemService(PowerManager::class.java)).apply {
            setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE)
            setIsInteractive(false)
        }
        reseau(context, NetworkCapabilities.TRANSPORT_WIFI)
        // Memory is given in bytes. 512 shl 20 and 4096 shl 20 read back as 512 and 4096 MB.
        shadowOf(context.getSystemService(ActivityManager::class.java)).setMemoryInfo(
            ActivityManager.MemoryInfo().apply { availMem = 512L shl 20; totalMem = 4096L shl 20 },
        )

        val snap = TelemetryReader(context).read()

        assertEquals(55, snap.batteryPct)
        assertTrue(snap.charging)
        assertEquals("usb", snap.plugged)
        assertEquals(37.1, snap.batteryTempC!!, 1e-9)
        assertEquals(PowerManager.THERMAL_STATUS_SEVERE, snap.thermalStatus)
        assertEquals(false, snap.screenOn)
        assertEquals("wifi", snap.network)
        assertEquals(512L, snap.ramFreeMb)
        assertEquals(4096L, snap.ramTotalMb)
    }

    @Test
    fun unreadableBatteryIsNotInvented() {
        // With no active network, the reader must report "none".
        shadowOf(context.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val reader = TelemetryReader(context)
        val snap = reader.read()
        // No capacity is set on the shadow in this test, so the level stays at -1.
        assertEquals(-1, snap.batteryPct)
        assertNull(snap.batteryTempC)
        assertEquals("none", snap.network)
        assertTrue(reader.unavailableSignals().containsAll(listOf("niveau de batterie", "température batterie")))
    }
}
