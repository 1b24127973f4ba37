/*
 * Serializable progress message carrying job and node IDs, a sequence number, a text delta and a
 * done flag, with protocol defaulting to 1.
 */
package space.lorleno.clusternode.protocol

import kotlinx.serialization.Serializable

@Serializable
data class Progress(
    val protocol: Int = 1,
    val jobId: String,
    val nodeId: String,
    val seq: Int,
    val delta: String,
    val done: Boolean,
)
