package space.lorleno.clusternode.protocol

import kotlinx.serialization.Serializable

/**
 * The node's current job: which job it runs and how many tokens it has spent on it.
 */
@Serializable
data class StateCurrentJob(
    val jobId: String,
    val startedAt: Long,
    val tokensSoFar: Int,
)
