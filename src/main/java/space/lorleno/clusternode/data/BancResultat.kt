package space.lorleno.clusternode.data

import kotlinx.serialization.Serializable

/**
 * Résultat persistant d'un banc : les mesures faites et les modèles retenus.
 * [retenu] null = aucun modèle retenu.
 */
@Serializable
data class BancResultat(
    val horodatage: Long,
    /** Vrai si le banc est allé jusqu'au bout. */
    val complet: Boolean,
    val retenu: String? = null,
    val raison: String = "",
    /** Second modèle élu, avec sa propre raison. */
    val retenuMeilleur: String? = null,
    val raisonMeilleur: String = "",
    val mesures: List<MesureBanc> = emptyList(),
    val appareil: String = "",
    val application: String = "",
    val dureeMs: Long = 0L,
) {
    /** Mesure du modèle [retenu], s'il en a une. */
    val mesureRetenue: MesureBanc?
        get() = mesures.firstOrNull { it.modelId == retenu }

    /** Mesure du modèle [retenuMeilleur] ; null si aucun n'est retenu. */
    val mesureMeilleure: MesureBanc?
        get() = retenuMeilleur?.let { id ->
            mesures.firstOrNull { it.modelId == id }
        }

    /** Nombre de mesures réussies. */
    val essayes: Int
        get() = mesures.count { it.reussi }
}
