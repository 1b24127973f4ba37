package space.lorleno.clusternode.data

import kotlinx.serialization.Serializable

/** Jobs reported for a node. */
@Serializable
data class JobsResponse(
    val nodeId: String = "",
    val jobs: List<RemoteJob> = emptyList(),
)
