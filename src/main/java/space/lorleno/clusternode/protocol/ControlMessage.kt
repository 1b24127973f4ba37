/*
 * Control message with a required action; protocol defaults to 1, other fields to null.
 */
package space.lorleno.clusternode.protocol

import kotlinx.serialization.Serializable

@Serializable
data class ControlMessage(
    val protocol: Int = 1,
    val action: String,
    val jobId: String? = null,
    val model: String? = null,
)
