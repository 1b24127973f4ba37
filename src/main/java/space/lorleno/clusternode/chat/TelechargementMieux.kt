package space.lorleno.clusternode.chat

/**
 * Progression d'un téléchargement : part faite ([fraction]) et octets faits sur le total.
 */
data class TelechargementMieux(
    val nom: String,
    val fraction: Float,
    val octetsFaits: Long,
    val octetsTotal: Long,
)
