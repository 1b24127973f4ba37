package space.lorleno.clusternode.protocol

import kotlinx.serialization.Serializable

/** Demande de travail d'un nœud (`cluster.v1.pop`) : sa télémétrie, ses modèles et capacités. */
@Serializable
data class PopRequest(
    val protocol: Int = 1,
    val nodeId: String,
    val telemetry: Telemetry,
    val installedModels: List<String> = emptyList(),
    val capabilities: List<String> = emptyList(),
    val nodeKey: String? = null,
)
