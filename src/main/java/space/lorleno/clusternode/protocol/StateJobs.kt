/*
 * Serializable job counters for completed, failed and requeued work, with optional current and
 * last job entries that default to null.
 */
package space.lorleno.clusternode.protocol

import kotlinx.serialization.Serializable

@Serializable
data class StateJobs(
    val completed: Int,
    val failed: Int,
    val requeued: Int,
    val current: StateCurrentJob? = null,
    val last: StateLastJob? = null,
)
