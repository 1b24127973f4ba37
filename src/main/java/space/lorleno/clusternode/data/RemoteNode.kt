package space.lorleno.clusternode.data

import kotlinx.serialization.Serializable
import space.lorleno.clusternode.protocol.NodeCapability

/**
 * A remote node entry. Every field has a default, so missing values decode to
 * empty or null.
 */
@Serializable
data class RemoteNode(
    val nodeId: String = "",
    val name: String? = null,
    val platform: String? = null,
    val ownerId: String? = null,
    val appVersion: String? = null,
    val capability: NodeCapability? = null,
    val tier: String? = null,
    val models: List<String> = emptyList(),
    val lastSeen: Long? = null,
    val lastSeenAgoMs: Long? = null,
    val stale: Boolean = false,
    val eligible: Boolean = false,
    val reason: String? = null,
    val detail: String? = null,
    val telemetry: RemoteTelemetry? = null,
    val currentJobs: List<String> = emptyList(),
)
