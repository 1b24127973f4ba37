package space.lorleno.clusternode.protocol

import kotlinx.serialization.Serializable

/** Identity of this node: name, app version, version code and install time. */
@Serializable
data class StateIdentity(
    val name: String,
    val appVersion: String,
    val versionCode: Int,
    val installedAt: Long,
)
