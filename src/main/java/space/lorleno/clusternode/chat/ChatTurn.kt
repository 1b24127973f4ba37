/*
 * Holds one chat message as an immutable record; only id, role, text and ts are required, while
 * every other field defaults to empty or absent.
 */
package space.lorleno.clusternode.chat

import kotlinx.serialization.Serializable

/**
 * The generated serializer uses property names as keys, so renaming a property changes the stored
 * format.
 */
@Serializable
data class ChatTurn(
    val id: String,
    val role: TurnRole,
    val text: String,
    val ts: Long,
    val route: TurnRoute? = null,
    val model: String? = null,
    val tokens: Int? = null,
    val tokPerSec: Double? = null,
    val nodeName: String? = null,
    val error: String? = null,
    val canceled: Boolean = false,
    val images: List<String> = emptyList(),
)
