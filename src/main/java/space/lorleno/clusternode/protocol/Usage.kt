/*
 * Holds prompt and completion token counts as a kotlinx-serializable data class.
 */
package space.lorleno.clusternode.protocol

import kotlinx.serialization.Serializable

@Serializable
data class Usage(
    val promptTokens: Int,
    val completionTokens: Int,
)
