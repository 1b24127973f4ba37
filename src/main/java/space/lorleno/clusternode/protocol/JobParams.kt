/*
 * Holds per-job generation settings; fields absent when deserialized take the default values shown
 * here.
 */
package space.lorleno.clusternode.protocol

import kotlinx.serialization.Serializable

@Serializable
data class JobParams(
    val temperature: Float = 0.7f,
    val maxTokens: Int = 512,
    val topP: Float = 0.95f,
    val stop: List<String> = emptyList(),
    val language: String? = null,
)
