/*
 * Serializable record of a rejection, with a timestamp, a reason and its detail text.
 */
package space.lorleno.clusternode.protocol

import kotlinx.serialization.Serializable

@Serializable
data class StateReject(
    val ts: Long,
    val reason: String,
    val detail: String,
)
