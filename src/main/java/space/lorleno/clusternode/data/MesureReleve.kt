package space.lorleno.clusternode.data

import kotlinx.serialization.Serializable

/** Mesure relevée pour un modèle : vitesse soutenue et nombre de réponses
 *  [correctes] sur [verifiables]. */
@Serializable
data class MesureReleve(
    val modelId: String,
    val nom: String,
    val tailleOctets: Long,
    val vitesseSoutenue: Double,
    val correctes: Int,
    val verifiables: Int,
)
