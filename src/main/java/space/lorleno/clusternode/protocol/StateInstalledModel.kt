/*
 * Serializable record for one installed model file, holding its size in bytes, download time and a
 * size-verified flag.
 */
package space.lorleno.clusternode.protocol

import kotlinx.serialization.Serializable

@Serializable
data class StateInstalledModel(
    val id: String,
    val fileName: String,
    val sizeBytes: Long,
    val downloadedAt: Long,
    val sizeVerified: Boolean,
)
