/*
 * Builds a new node state report on every call. It combines the caller's sensor snapshot, engine,
 * model store, link and counters with values read straight from Android system services and build
 * constants. Three private helpers wrap a system query in runCatching and return 0 if the query
 * throws, so one failing query never aborts the report. Between calls the class keeps only the two
 * system service handles it fetched when it was built.
 */
package space.lorleno.clusternode.node

import android.Manifest
import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.PowerManager
import android.os.StatFs
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import java.net.URI
import space.lorleno.clusternode.BuildConfig
import space.lorleno.clusternode.data.ModelStore
import space.lorleno.clusternode.data.NodeSettings
import space.lorleno.clusternode.llama.LlamaEngine
import space.lorleno.clusternode.nats.NatsLink
import space.lorleno.clusternode.protocol.NodeCapability
import space.lorleno.clusternode.protocol.NodeStateReport
import space.lorleno.clusternode.protocol.StateDevice
import space.lorleno.clusternode.protocol.StateDownloadingModel
import space.lorleno.clusternode.protocol.StateIdentity
import space.lorleno.clusternode.protocol.StateInstalledModel
import space.lorleno.clusternode.protocol.StateJobs
import space.lorleno.clusternode.protocol.StateLoadedModel
import space.lorleno.clusternode.protocol.StateModels
import space.lorleno.clusternode.protocol.StatePermissions
import space.lorleno.clusternode.protocol.StatePower
import space.lorleno.clusternode.protocol.StateReject
import space.lorleno.clusternode.protocol.StateRuntime
import space.lorleno.clusternode.protocol.StateSettings
import space.lorleno.clusternode.telemetry.DeviceSnapshot
import space.lorleno.clusternode.telemetry.TelemetryReader

/**
 * Assemble le [NodeStateReport] consolidé : lecture à jour des capteurs,
 * état du service, modèles, réglages, permissions, jobs, dernier refus.
 *
 * Tout est calculé en direct à chaque rapport — RIEN n'est écrit en DB.
 */
class NodeStateBuilder(private val context: Context, private val telemetry: TelemetryReader) {
    /**
     * Both services are looked up once per builder and reused by the permission check and the
     * process memory query.
     */
    private val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
    private val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

    /**
     * When settings is null, each field in the settings section takes its built-in default: 40
     * percent minimum battery, a 4096 context, log shipping on, not paused, screen-on work off,
     * and wifi only.
     */
    fun build(
        nodeId: String,
        settings: NodeSettings?,
        snapshot: DeviceSnapshot,
        engine: LlamaEngine,
        modelStore: ModelStore,
        link: NatsLink,
        runtime: RuntimeCounters,
        jobs: JobCounters,
        lastReject: StateReject?,
        capability: NodeCapability? = null,
    ): NodeStateReport {
        // A single timestamp serves both as the report time and as the end point for service
        // uptime, so the two always agree.
        val now = System.currentTimeMillis()
        // The loaded id is read once, and the loaded-model section is built only when it is
        // non-null.
        val loadedId = engine.loadedModelId
        // This is the current download state at this moment, and a null value leaves the
        // downloading section null.
        val download = modelStore.download.value

        // Uptime is 0 while serviceStartedAt is 0; otherwise milliseconds are integer-divided, so
        // a start 90500 ms ago gives 90 s. A connectedSince of 0 or less is reported as null.
        // wifiOnly is true unless allowMobileData is exactly true.
        return NodeStateReport(
            nodeId = nodeId,
            ts = now,
            identity = StateIdentity(
                name = settings?.nodeName ?: Build.MODEL,
                appVersion = BuildConfig.VERSION_NAME,
                versionCode = BuildConfig.VERSION_CODE,
                installedAt = installedAt(),
            ),
            device = StateDevice(
                manufacturer = Build.MANUFACTURER,
                model = Build.MODEL,
                soc = telemetry.socName(),
                abi = Build.SUPPORTED_ABIS.firstOrNull() ?: "inconnu",
                android = Build.VERSION.RELEASE,
                sdkInt = Build.VERSION.SDK_INT,
                rom = telemetry.romDescription(),
                cpuCores = telemetry.cpuCores(),
                ramTotalMb = snapshot.ramTotalMb,
                storageFreeMb = storageFreeMb(),
            ),
            runtime = StateRuntime(
                serviceUptimeS = if (runtime.serviceStartedAt > 0) (now - runtime.serviceStartedAt) / 1000 else 0,
                serviceStartCount = runtime.serviceStartCount,
                connectedSince = link.connectedSince.takeIf { it > 0 },
                natsReconnects = link.reconnects,
                lastCrash = CrashRecorder.lastCrash,
            ),
            models = StateModels(
                installed = modelStore.models.value.map {
                    // Only the model file's name is reported, not its directory.
                    StateInstalledModel(
                        id = it.id,
                        fileName = it.file.name,
                        sizeBytes = it.sizeBytes,
                        downloadedAt = it.downloadedAt,
                        sizeVerified = it.sizeVerified,
                    )
                },
                loaded = loadedId?.let {
                    // The backend falls back to "cpu" when the engine reports none. ramUsedMb
                    // measures the whole process, not the model alone.
                    StateLoadedModel(
                        id = it,
                        backend = engine.loadedBackend ?: "cpu",
                        ctxSize = engine.contextSize(),
                        loadMs = engine.lastLoadMs,
                        ramUsedMb = processRamMb(),
                    )
                },
                downloading = download?.let {
                    // The arguments are positional, so their order must follow the constructor's
                    // parameter order.
                    StateDownloadingModel(it.modelId, it.downloadedBytes, it.totalBytes, it.bytesPerSec)
                },
            ),
            settings = StateSettings(
                natsHost = hostOf(settings?.natsUrl.orEmpty()),
                tokenSet = !settings?.natsToken.isNullOrBlank(),
                minBatteryPct = settings?.minBatteryPct ?: 40,
                wifiOnly = settings?.allowMobileData != true,
                allowWhenScreenOn = settings?.allowWhenScreenOn ?: false,
                paused = settings?.paused ?: false,
                logsEnabled = settings?.logShipping ?: true,
                contextSize = settings?.contextSize ?: 4096,
                ownerId = settings?.ownerId?.takeIf { it.isNotBlank() },
            ),
            permissions = permissions(),
            power = StatePower(
                batteryPct = snapshot.batteryPct,
                charging = snapshot.charging,
                plugged = snapshot.plugged,
                thermalStatus = snapshot.thermalStatus,
                batteryTempC = snapshot.batteryTempC,
                socTempC = snapshot.socTempC,
                screenOn = snapshot.screenOn,
                network = snapshot.network,
                deviceIdleMode = snapshot.deviceIdleMode,
            ),
            jobs = StateJobs(
                completed = jobs.completed,
                failed = jobs.failed,
                requeued = jobs.requeued,
                current = jobs.current,
                last = jobs.last,
            ),
            lastReject = lastReject,
            capability = capability,
        )
    }

    /** Permissions vérifiables PASSIVEMENT — jamais d'intent utilisateur ici. */
    fun permissions(): StatePermissions {
        // Every check here only reads current state, so calling this repeatedly is harmless.
        val notifications = NotificationManagerCompat.from(context).areNotificationsEnabled()
        // This tells whether the user has allowed this app to request package installs.
        val installPackages = context.packageManager.canRequestPackageInstalls()
        // If the call throws, the app is reported as not exempt from battery optimizations.
        val ignoringBattery = runCatching {
            powerManager.isIgnoringBatteryOptimizations(context.packageName)
        }.getOrDefault(false)
        // The boot-completed permission grant is what gets reported as the autostart flag.
        val autoStart = ContextCompat.checkSelfPermission(
            context, Manifest.permission.RECEIVE_BOOT_COMPLETED,
        ) == PackageManager.PERMISSION_GRANTED
        return StatePermissions(notifications, installPackages, ignoringBattery, autoStart)
    }

    /**
     * firstInstallTime is in epoch milliseconds, and 0 stands for an install time that could not
     * be read.
     */
    private fun installedAt(): Long = runCatching {
        context.packageManager.getPackageInfo(context.packageName, 0).firstInstallTime
    }.getOrDefault(0L)

    private fun storageFreeMb(): Long = runCatching {
        // Integer division rounds down, so 1,572,864,000 available bytes give 1500 MB. The app's
        // files directory decides which volume is measured.
        StatFs(context.filesDir.absolutePath).availableBytes / (1024 * 1024)
    }.getOrDefault(0L)

    private fun processRamMb(): Long = runCatching {
        // totalPss is in kilobytes, so 307200 kB becomes 300 MB. A missing entry gives 0.
        val info = activityManager.getProcessMemoryInfo(intArrayOf(android.os.Process.myPid())).firstOrNull()
        (info?.totalPss ?: 0).toLong() / 1024
    }.getOrDefault(0L)

    /** "host" seul, sans le port. */
    private fun hostOf(url: String): String {
        val scheme = url.substringAfter("://")
        val authority = scheme.substringBefore('/')
        val host = authority.substringBefore(':')
        // The host from java.net.URI is preferred. A null host, a parse exception or a blank
        // result falls back to the manual value, so an empty url yields an empty host.
        return runCatching { URI(url).host ?: host }.getOrDefault(host).ifBlank { host }
    }
}
