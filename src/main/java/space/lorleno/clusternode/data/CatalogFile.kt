/*
 * Holds one catalog file's URL, byte size and SHA-256 digest.
 */
package space.lorleno.clusternode.data

import kotlinx.serialization.Serializable

/**
 * JSON without a size or digest key still decodes, using these defaults.
 */
@Serializable
data class CatalogFile(
    val url: String,
    val sizeBytes: Long = 0L,
    val sha256: String = ""
)
