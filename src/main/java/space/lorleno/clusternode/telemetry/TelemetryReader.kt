/*
 * Turns Android system services and a few kernel files into a DeviceSnapshot each time read() is
 * called. Battery level, charging and plug state combine BatteryManager properties with the sticky
 * battery-changed broadcast. Temperatures, CPU load and network come from private helpers that
 * return null, or a fallback word, when a source cannot be read. The only state kept between calls
 * is lastCpu. CPU load is therefore always measured over the interval since the previous read(),
 * including the read() made inside unavailableSignals().
 */
package space.lorleno.clusternode.telemetry

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import java.io.File

/**
 * Lit l'état de l'appareil auprès des services Android : batterie, alimentation,
 * thermique, connectivité et mémoire. La température du SoC vient des zones
 * thermiques du noyau, la charge CPU de /proc/stat, quand l'appareil les laisse lire.
 */
class TelemetryReader(private val context: Context) {
    private val battery = context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
    private val power = context.getSystemService(Context.POWER_SERVICE) as PowerManager
    private val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val activity = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

    /** Compteurs (total, inactif) du relevé CPU précédent. */
    private var lastCpu: Pair<Long, Long>? = null

    /**
     * Every call samples everything afresh and moves the CPU baseline forward, so two calls in
     * quick succession give a load measured over a very short interval.
     */
    fun read(): DeviceSnapshot {
        // The sticky broadcast holds the last battery state; null where none was ever sent.
        val sticky: Intent? = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val memory = ActivityManager.MemoryInfo().also { activity.getMemoryInfo(it) }
        return DeviceSnapshot(
            batteryPct = batteryPct(sticky),
            charging = battery.isCharging || sticky?.getIntExtra(BatteryManager.EXTRA_STATUS, -1).let {
                // With no sticky intent the let receives null, which matches neither status, so
                // charging then rests on battery.isCharging alone.
                it == BatteryManager.BATTERY_STATUS_CHARGING || it == BatteryManager.BATTERY_STATUS_FULL
            },
            plugged = when (sticky?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0) {
                // Only an exact match with one of these constants names the source; any other
                // value, including 0 when the extra is absent, yields "none".
                BatteryManager.BATTERY_PLUGGED_AC -> "ac"
                BatteryManager.BATTERY_PLUGGED_USB -> "usb"
                BatteryManager.BATTERY_PLUGGED_WIRELESS -> "wireless"
                BatteryManager.BATTERY_PLUGGED_DOCK -> "dock"
                else -> "none"
            },
            thermalStatus = if (Build.VERSION.SDK_INT >= 29) power.currentThermalStatus else 0,
            // EXTRA_TEMPERATURE is in tenths of a degree.
            batteryTempC = sticky?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Int.MIN_VALUE)
                ?.takeIf { it != Int.MIN_VALUE }?.let { it / 10.0 },
            socTempC = socTempC(),
            cpuLoad = cpuLoad(),
            ramFreeMb = memory.availMem / (1024 * 1024),
            ramTotalMb = memory.totalMem / (1024 * 1024),
            network = network(),
            screenOn = power.isInteractive,
            deviceIdleMode = power.isDeviceIdleMode,
        )
    }

    /** Noms des signaux que cet appareil ne fournit pas. */
    fun unavailableSignals(): List<String> {
        // Takes a fresh reading, which also advances lastCpu.
        val snap = read()
        return buildList {
            if (snap.batteryPct < 0) add("niveau de batterie")
            if (snap.batteryTempC == null) add("température batterie")
            if (snap.socTempC == null) add("température SoC")
            // cpuLoad is null on a first reading even where /proc/stat is readable, so a direct
            // readCpu() tells a missing baseline apart from an unreadable file.
            if (snap.cpuLoad == null && readCpu() == null) add("charge CPU")
            // Below API 29 read() reports thermal status 0, which looks the same as no throttling,
            // so the signal is listed as missing by version alone.
            if (Build.VERSION.SDK_INT < 29) add("statut thermique")
        }
    }

    fun osDescription(): String = "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})"

    /**
     * SOC_MODEL exists from API 31 on; older releases, and a blank or Build.UNKNOWN model, fall
     * back to Build.HARDWARE.
     */
    fun socName(): String {
        val soc = if (Build.VERSION.SDK_INT >= 31) Build.SOC_MODEL else null
        return soc?.takeIf { it.isNotBlank() && it != Build.UNKNOWN } ?: Build.HARDWARE
    }

    fun romDescription(): String = Build.DISPLAY

    fun cpuCores(): Int = Runtime.getRuntime().availableProcessors()

    private fun batteryPct(sticky: Intent?): Int {
        // The property is accepted only inside 0..100; any other return falls through to the
        // broadcast extras.
        val capacity = battery.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        if (capacity in 0..100) return capacity
        val level = sticky?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = sticky?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
        // Integer division gives the percentage: level 45 of scale 50 gives 90, and 1 of 3 gives
        // 33. Without a level of at least 0 and a positive scale the result is -1.
        return if (level >= 0 && scale > 0) level * 100 / scale else -1
    }

    private fun network(): String {
        // No active network gives "none"; an active network whose capabilities cannot be read
        // gives "other".
        val active = connectivity.activeNetwork ?: return "none"
        val caps = connectivity.getNetworkCapabilities(active) ?: return "other"
        // The transports are tested in this order, so a network carrying several of them is named
        // by the first that matches.
        return when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            else -> "other"
        }
    }

    /** La plus chaude des zones thermiques du processeur, en °C ; null si aucune n'est lisible. */
    private fun socTempC(): Double? =
        File(THERMAL_ROOT).listFiles { f -> f.name.startsWith("thermal_zone") }.orEmpty()
            .mapNotNull { zone ->
                val type = runCatching { File(zone, "type").readText().trim().lowercase() }.getOrNull()
                    ?: return@mapNotNull null
                // Only zones whose lowercased type begins with a SOC_ZONES prefix count, and zones
                // with an unreadable file are skipped. A temp of 45000 becomes 45.0 and 45 stays
                // 45.0. Readings of 0 or below are dropped before the maximum is taken.
                if (!SOC_ZONES.any { type.startsWith(it) }) return@mapNotNull null
                // Zones report millidegrees; a few old kernels report whole degrees.
                runCatching { File(zone, "temp").readText().trim().toLong() }.getOrNull()
                    ?.let { if (it > 1000) it / 1000.0 else it.toDouble() }
            }
            .filter { it > 0 }
            .maxOrNull()

    /** Part du temps CPU non inactive depuis le relevé précédent ; null au premier relevé. */
    private fun cpuLoad(): Double? {
        // An unreadable /proc/stat returns null without touching the baseline.
        val now = readCpu() ?: return null
        val before = lastCpu
        // The baseline is replaced before the null check, so the first call stores it and the next
        // call has something to subtract from.
        lastCpu = now
        if (before == null) return null
        val total = now.first - before.first
        val idle = now.second - before.second
        // Before (1000, 800) and now (1200, 950) give total 200 and idle 150, so the load is 50 /
        // 200 = 0.25. A zero interval yields null, and the clamp keeps the result within 0..1 even
        // if the counters move backwards.
        return if (total > 0) ((total - idle).toDouble() / total).coerceIn(0.0, 1.0) else null
    }

    /** Ligne « cpu » de /proc/stat : (total, inactif + attente E/S), null si illisible. */
    private fun readCpu(): Pair<Long, Long>? = runCatching {
        // Only the first line is read, which is the aggregate over all cores; any parse error
        // inside runCatching becomes null.
        val fields = File("/proc/stat").useLines { it.first() }.trim().split(Regex("\\s+"))
        // runCatching is inline, so this return leaves readCpu() itself.
        if (fields.first() != "cpu") return null
        val values = fields.drop(1).map { it.toLong() }
        // The total is the sum of every counter. The idle part adds values[3] (idle) and values[4]
        // (iowait), and iowait counts as 0 when the line is too short.
        values.sum() to (values[3] + values.getOrElse(4) { 0L })
    }.getOrNull()

    /**
     * THERMAL_ROOT is read from the system property only once per process, so changing the
     * property later has no effect.
     */
    private companion object {
        /** Kernel thermal zones; a setting so that runs on other hosts can point it elsewhere. */
        val THERMAL_ROOT = System.getProperty("clusternode.THERMAL_ROOT") ?: "/sys/class/thermal"
        val SOC_ZONES = listOf("cpu", "soc", "tsens", "mtktscpu", "apc")
    }
}
