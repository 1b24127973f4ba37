package space.lorleno.clusternode.chat

/** Description d'un modèle média ("meilleur"). */
data class ModeleMeilleur(
    val id: String,
    val nom: String,
    val octets: Long,
    /** URL de téléchargement du modèle. */
    val url: String,
    /** Modèle déjà présent sur l'appareil. */
    val present: Boolean,
)
