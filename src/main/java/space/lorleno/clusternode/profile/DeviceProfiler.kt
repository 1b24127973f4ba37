package space.lorleno.clusternode.profile

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.os.StatFs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.double
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import space.lorleno.clusternode.protocol.BackendMeasure
import space.lorleno.clusternode.protocol.DeviceProfile

/**
 * Mesures de l'appareil : bande passante mémoire, calcul CPU, paliers mémoire, backends de
 * calcul, disque et tenue thermique du CPU.
 */
class DeviceProfiler(private val context: Context) {

    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Profil complet de l'appareil. La sonde de bande passante vise 25 % de la mémoire libre,
     * bornée entre 128 et 512 Mio.
     *
     * [onStep] est appelé AVANT chaque phase.
     */
    suspend fun profile(
        sustainSeconds: Double = 90.0,
        sampleSeconds: Double = 5.0,
        onStep: (Step) -> Unit = {},
    ): DeviceProfile = withContext(Dispatchers.Default) {
        // measureMs covers every phase, including the thermal run (90 s by default).
        val started = System.currentTimeMillis()
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val info = ActivityManager.MemoryInfo().also(am::getMemoryInfo)
        // With 1 GiB free the probe uses 256 MiB. With 4 GiB free it is capped at 512 MiB. With
        // 300 MiB free it is raised to 128 MiB.
        val probeBytes = (info.availMem * 0.25).toLong()
            .coerceIn(128L * 1024 * 1024, 512L * 1024 * 1024)

        // onStep runs on a Dispatchers.Default thread, so callers that touch the UI must switch
        // threads themselves.
        onStep(Step.BANDE_PASSANTE)
        val memBandwidth = readJson { DeviceProbe.nativeMemBandwidth(probeBytes) }
        onStep(Step.CALCUL)
        val computeGflops = runCatching { DeviceProbe.nativeComputeGflops() }.getOrNull()

        onStep(Step.MEMOIRE)
        // null si aucun palier n'a tenu
        val memoryMeasurement = monterParPaliers(am).takeIf { it > 0 }

        onStep(Step.BACKENDS)
        val backends = readBackends()

        onStep(Step.DISQUE)
        // 64 Mio lus depuis le répertoire de cache de l'application.
        val cacheDir = context.cacheDir
        val storage = readJson { DeviceProbe.nativeStorageRead(cacheDir.absolutePath, 64L * 1024 * 1024) }
        // Espace libre en Mio.
        val storageFreeMiB = runCatching {
            val stat = StatFs(cacheDir.absolutePath)
            // Integer division truncates: 1,000,000 blocks of 4096 bytes give 3906 MiB.
            stat.availableBlocksLong * stat.blockSizeLong / (1024 * 1024)
        }.getOrNull()

        onStep(Step.THERMIQUE)
        val sustain = readJson {
            DeviceProbe.nativeSustain(sustainSeconds, sampleSeconds)
        }

        DeviceProfile(
            measuredAt = System.currentTimeMillis(),
            fingerprint = fingerprint(),
            memBandwidthGBs = memBandwidth?.num("gbs"),
            memBandwidthThreads = memBandwidth?.get("threads")?.jsonPrimitive?.int ?: 0,
            computeGFLOPS = computeGflops?.takeIf { it > 0 },
            usableMemMB = memoryMeasurement?.takeIf { it > 0 }?.div(1024 * 1024),
            totalMemMB = info.totalMem / (1024 * 1024),
            sustainRatio = sustain?.num("ratio"),
            sustainKneeS = sustain?.num("kneeS"),
            // null si la sonde thermique n'a pas rendu de ratio
            sustainSeconds = sustainSeconds.takeIf { sustain?.num("ratio") != null },
            storageReadMBs = storage?.num("readMBs"),
            storageFreeMB = storageFreeMiB,
            storageCacheDropped = storage?.get("cacheDropped")?.jsonPrimitive?.boolean ?: false,
            backends = backends,
            durationMs = System.currentTimeMillis() - started,
        )
    }

    /**
     * Empreinte courte de l'appareil : fingerprint du build, premier ABI et nombre de cœurs.
     */
    fun fingerprint(): String =
        "${Build.FINGERPRINT}|${Build.SUPPORTED_ABIS.firstOrNull() ?: "?"}|${Runtime.getRuntime().availableProcessors()}"

    /**
     * Monte par paliers tant que la mémoire n'est pas basse et que le palier tient dans
     * [PART_LIBRE_UTILISABLE] × la mémoire libre ; renvoie le dernier palier tenu (0 si aucun).
     */
    private fun monterParPaliers(am: ActivityManager): Long {
        var tier = 0L
        for (candidate in PALIERS_MEMOIRE) {
            val a = ActivityManager.MemoryInfo().also(am::getMemoryInfo)
            // Memory info is re-read before each tier because free memory changes between probes.
            // With 2 GiB free the limit is 1.2 GiB, so the climb stops after the 1 GiB tier.
            if (a.lowMemory || candidate > a.availMem * PART_LIBRE_UTILISABLE) break
            // A probe that throws counts as not fitting. The climb stops at the first refusal, so
            // the result is the largest unbroken run of tiers that held.
            if (runCatching { DeviceProbe.nativeTientEnMemoire(candidate) }.getOrDefault(false))
                tier = candidate
            else break
        }
        return tier
    }

    /** Backends mesurés, GFLOPS arrondis et rapportés au meilleur backend CPU. */
    private fun readBackends(): List<BackendMeasure> {
        // A native failure or a result that is not an array gives an empty list. Entries without a
        // usable name are dropped.
        val raw = runCatching { DeviceProbe.nativeBackends() }.getOrNull() ?: return emptyList()
        val array = runCatching { json.parseToJsonElement(raw).jsonArray }.getOrNull() ?: return emptyList()
        val measures = array.mapNotNull { element ->
            val obj = element as? JsonObject ?: return@mapNotNull null
            val name = obj.str("name") ?: return@mapNotNull null
            BackendMeasure(
                name = name,
                registry = obj.str("registry") ?: "",
                type = obj.str("type") ?: "inconnu",
                gflops = obj.num("gflops"),
                error = obj.str("error"),
                memFreeBytes = obj["memFreeBytes"]?.jsonPrimitive?.content?.toLongOrNull() ?: 0L,
                memTotalBytes = obj["memTotalBytes"]?.jsonPrimitive?.content?.toLongOrNull() ?: 0L,
            )
        }
        // The reference is the best raw CPU figure, taken before rounding. With CPU 20 and GPU 55,
        // the GPU gets a relative of 2.75. With no positive CPU figure, every relative is null.
        val cpuBest = measures
            .filter { it.type == "cpu" && it.gflops != null }
            .maxOfOrNull { it.gflops!! }
        return measures.map { measure ->
            val gflops = measure.gflops
            measure.copy(
                gflops = gflops?.let { round2(it) },
                gainVsCpu = if (cpuBest != null && cpuBest > 0.0 && gflops != null) round2(gflops / cpuBest) else null,
            )
        }
    }

    /**
     * A throwing probe, unparsable text or a non-object result all give null. A failed phase then
     * leaves its fields null instead of aborting the profile.
     */
    private fun readJson(block: () -> String): JsonObject? =
        runCatching { json.parseToJsonElement(block()).jsonObject }.getOrNull()

    /** Nombre positif ou nul, sinon null (absent, "null" ou négatif). */
    private fun JsonObject.num(key: String): Double? =
        this[key]?.jsonPrimitive
            ?.takeUnless { it.content == "null" }
            ?.double
            ?.takeIf { it >= 0.0 }

    /** Texte non vide et différent de "null", sinon null. */
    private fun JsonObject.str(key: String): String? =
        this[key]?.jsonPrimitive?.content?.takeIf { it.isNotBlank() && it != "null" }

    /**
     * Rounds half up to two decimals, so 2.756 becomes 2.76.
     */
    private fun round2(v: Double): Double = Math.round(v * 100.0) / 100.0

    /**
     * Phases de la mesure, dans l'ordre.
     */
    enum class Step { BANDE_PASSANTE, CALCUL, MEMOIRE, BACKENDS, DISQUE, THERMIQUE }

    private companion object {
        const val GO = 1073741824L
        const val PART_LIBRE_UTILISABLE = 0.6

        /** Paliers de la montée mémoire, de 256 Mio à 8 Gio. */
        val PALIERS_MEMOIRE = longArrayOf(
            GO / 4, GO / 2, GO, GO * 3 / 2, 2 * GO, 3 * GO,
            4 * GO, 6 * GO, 8 * GO,
        )
    }
}
