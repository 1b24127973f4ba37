package space.lorleno.clusternode.data

/** Modèle retenu : identifiant, nom, adresse de téléchargement et taille en octets. */
data class ModeleVerdict(
    val id: String,
    val nom: String,
    val url: String,
    val octets: Long,
)
