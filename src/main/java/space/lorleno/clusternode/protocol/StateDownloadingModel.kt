package space.lorleno.clusternode.protocol

import kotlinx.serialization.Serializable

/** Download progress of a model: bytes received, total size and transfer rate. */
@Serializable
data class StateDownloadingModel(
    val id: String,
    val receivedBytes: Long,
    val totalBytes: Long,
    val bytesPerSec: Long,
)
