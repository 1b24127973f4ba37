package space.lorleno.clusternode.protocol

import kotlinx.serialization.Serializable

/** The last finished job. */
@Serializable
data class StateLastJob(
    val jobId: String,
    val model: String,
    val promptTokens: Int,
    val completionTokens: Int,
    val tokensPerSec: Double,
    val totalMs: Long,
    val finishReason: String,
)
