package space.lorleno.clusternode.data

import kotlinx.serialization.Serializable

/** Cluster nodes together with the time they were reported at. */
@Serializable
data class NodesResponse(
    val now: Long = 0,
    val nodes: List<RemoteNode> = emptyList(),
)
