package space.lorleno.clusternode.protocol

import kotlinx.serialization.Serializable

/** Un modèle : identifiant, taille en Mo et contexte maximal. */
@Serializable
data class ModelDescriptor(
    val id: String,
    val sizeMb: Long,
    val ctxMax: Int,
)
