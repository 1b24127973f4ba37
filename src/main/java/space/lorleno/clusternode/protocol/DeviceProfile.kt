package space.lorleno.clusternode.protocol

import kotlinx.serialization.Serializable

/**
 * A worker's measured device profile. Only [measuredAt] is required; every other field has a default,
 * so profiles that lack newer fields still deserialize.
 */
@Serializable
data class DeviceProfile(
    val measuredAt: Long,
    /** Empty if not yet set. */
    val fingerprint: String = "",
    val profileVersion: Int = 1,

    // ── Throughput (compute) ────────────────────────────────────────────────
    val memBandwidthGBs: Double? = null,
    /** Threads used for the bandwidth measurement (0 = unset). */
    val memBandwidthThreads: Int = 0,
    val computeGFLOPS: Double? = null,

    // ── Memory ──────────────────────────────────────────────────────────────
    val usableMemMB: Long? = null,
    val totalMemMB: Long? = null,

    // ── Sustained performance ───────────────────────────────────────────────
    val sustainRatio: Double? = null,
    val sustainKneeS: Double? = null,
    val sustainSeconds: Double? = null,

    // ── Storage ─────────────────────────────────────────────────────────────
    val storageReadMBs: Double? = null,
    val storageFreeMB: Long? = null,
    val storageCacheDropped: Boolean = false,

    // ── Backend matrix ──────────────────────────────────────────────────────
    /** One entry per measured backend. */
    val backends: List<BackendMeasure> = emptyList(),

    // ── ETA predictor ───────────────────────────────────────────────────────
    val etaDecode: Double? = null,
    val etaPrefill: Double? = null,
    val calibratedOn: String? = null,

    /** Total measurement time in milliseconds. */
    val durationMs: Long = 0,
) {
    /** The backend with the highest measured gflops, or null if none has a gflops value. */
    val bestBackend: BackendMeasure?
        get() = backends.filter { it.gflops != null }.maxByOrNull { it.gflops!! }
}
