package space.lorleno.clusternode.protocol

import kotlinx.serialization.Serializable

/**
 * Réponse au pop : un [job], ou aucun avec un motif ([PopReason]) et un délai suggéré avant le
 * prochain essai ; [revoked] retire le nœud.
 */
@Serializable
data class PopResponse(
    val protocol: Int = 1,
    val job: Job? = null,
    val reason: String? = null,
    val retryAfterMs: Long? = null,
    val revoked: Boolean = false,
)
