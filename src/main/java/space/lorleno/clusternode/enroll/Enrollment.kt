package space.lorleno.clusternode.enroll

/**
 * Valeurs reçues à l'enrôlement d'un nœud.
 */
data class Enrollment(
    val nodeKey: String,
    val apiKey: String?,
    val ownerId: String?,
    val natsUrl: String?,
    val coordinatorUrl: String?,
    val nodeName: String?,
)
