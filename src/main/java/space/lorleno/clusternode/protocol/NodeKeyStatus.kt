/*
 * Serializable record of a node key's status string, a revocation flag and an optional revocation
 * time; both of the latter default to not revoked and null.
 */
package space.lorleno.clusternode.protocol

import kotlinx.serialization.Serializable

/** Status of a node key. */
@Serializable
data class NodeKeyStatus(
    val status: String,
    val revoked: Boolean = false,
    val revokedAt: Long? = null,
) {
    companion object {
        const val UNKNOWN = "unknown"

        const val SHARED = "shared"

        const val ACTIVE = "active"

        const val REVOKED = "revoked"

        const val WRONG_KIND = "wrong_kind"
    }
}
