package space.lorleno.clusternode.data

import kotlinx.serialization.Serializable

/**
 * A remote job record. Every field defaults so a job decodes whether or not it
 * carries a model or token timings.
 */
@Serializable
data class RemoteJob(
    val jobId: String = "",
    val nodeId: String? = null,
    val model: String? = null,
    val startedAt: Long = 0,
    val outcome: String? = null,
    val completionTokens: Int? = null,
    val tokensPerSec: Double? = null,
    val totalMs: Long? = null,
    val finishReason: String? = null,
    val error: String? = null,
)
