package space.lorleno.clusternode.protocol

import kotlinx.serialization.Serializable

/** Timing breakdown. All times in milliseconds. */
@Serializable
data class Timings(
    val loadMs: Long,
    val promptMs: Long,
    val genMs: Long,
    val tokensPerSec: Double,
)
