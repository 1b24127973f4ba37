/*
 * Drives NodeController.selfVeto with one fit DeviceSnapshot and copies that change a single
 * field. Each broken rule must give its own French refusal text, and a fit device must give null.
 * The controller settings are swapped between checks, so each assertion holds only under the
 * settings assigned just above it.
 */
package space.lorleno.clusternode.node

import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import space.lorleno.clusternode.ClusterNodeApp
import space.lorleno.clusternode.telemetry.DeviceSnapshot

/** The rules by which the node refuses work on its own (NodeController.selfVeto). */
@RunWith(RobolectricTestRunner::class)
class SelfVetoTest {
    /**
     * The baseline that passes every rule. It is charging on AC at 80 %, cool, on Wi-Fi, with the
     * screen off and not in idle mode. Each check copies it and changes only the field under test.
     */
    private val fit = DeviceSnapshot(
        batteryPct = 80, charging = true, plugged = "ac", thermalStatus = 0, batteryTempC = 30.0,
        socTempC = 40.0, cpuLoad = null, ramFreeMb = 2000, ramTotalMb = 4000, network = "wifi",
        screenOn = false, deviceIdleMode = false,
    )

    @Test fun policyRules() = runBlocking {
        val app = ApplicationProvider.getApplicationContext<ClusterNodeApp>()
        val c = app.controller
        // A stub model file is written and loaded into the engine before any check, so every veto
        // below comes from a node that has a model loaded.
        val model = File(app.filesDir, "m.stub").apply { writeText("LLAMA-NODE-STUB 1\ntype=llm\nctx=512\n") }
        assertTrue(c.engine.loadModel("m", model.path, 512, 0).isSuccess)
        val base = app.settingsRepository.settings.first().copy(
            paused = false, requireCharging = true, minBatteryPct = 40, maxBatteryTempC = 45,
            allowMobileData = false, allowWhenScreenOn = false,
        )
        c.settings = base
        // With all the limits in base, the fit snapshot draws no refusal.
        assertNull(c.selfVeto(fit))

        assertTrue(c.selfVeto(fit.copy(charging = false))!!.startsWith("Sur batterie"))
        c.settings = base.copy(requireCharging = false)
        // With requireCharging off, 20 % on battery is below minBatteryPct 40 and is refused.
        assertTrue(c.selfVeto(fit.copy(charging = false, batteryPct = 20))!!.startsWith("Batterie à 20 %"))
        // Charging lifts the minimum battery.
        assertNull(c.selfVeto(fit.copy(batteryPct = 20)))

        c.settings = base
        assertTrue(c.selfVeto(fit.copy(thermalStatus = 3))!!.contains("sévère"))
        // The battery setting is capped at 42 °C; exactly the limit still works.
        assertNull(c.selfVeto(fit.copy(batteryTempC = 42.0)))
        // 42.5 °C is refused even though maxBatteryTempC is 45, and the message names the
        // effective threshold of 42.
        assertTrue(c.selfVeto(fit.copy(batteryTempC = 42.5))!!.contains("seuil 42"))
        assertTrue(c.selfVeto(fit.copy(socTempC = 45.5))!!.startsWith("SoC à 45"))

        assertEquals("Aucun réseau", c.selfVeto(fit.copy(network = "none")))
        assertEquals("Données mobiles non autorisées", c.selfVeto(fit.copy(network = "cellular")))
        c.settings = base.copy(allowMobileData = true)
        assertNull(c.selfVeto(fit.copy(network = "cellular")))
        assertEquals("Écran allumé", c.selfVeto(fit.copy(screenOn = true)))

        c.settings = base.copy(paused = true)
        // Pause is checked against the otherwise fit snapshot, so pause alone causes this refusal.
        assertEquals("N\u0153ud en pause", c.selfVeto(fit))
    }
}
