/*
 * Serializable registration reply in which every field has a default, so keys missing from the
 * input decode as ok false, no error, not revoked and a 3000 ms pop interval.
 */
package space.lorleno.clusternode.protocol

import kotlinx.serialization.Serializable

@Serializable
data class RegisterResponse(
    val ok: Boolean = false,
    val protocol: Int = 1,
    val serverTime: Long = 0L,
    val popIntervalMs: Long = 3000L,
    val error: String? = null,
    val revoked: Boolean = false,
)
