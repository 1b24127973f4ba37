/*
 * Holds a model file on disk with its byte size and download state.
 */
package space.lorleno.clusternode.data

import java.io.File

data class LocalModel(
    val id: String,
    val file: File,
    val sizeBytes: Long,
    val downloadedAt: Long = 0L,
    val sizeVerified: Boolean = false,
) {
    /**
     * Integer division truncates, so 1,572,864 bytes yields 1.
     */
    val sizeMb: Long get() = sizeBytes / (1024 * 1024)
}
