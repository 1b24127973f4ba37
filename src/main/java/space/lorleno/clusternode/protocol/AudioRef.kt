package space.lorleno.clusternode.protocol

import kotlinx.serialization.Serializable

/** Référence vers un média audio. */
@Serializable
data class AudioRef(
    val mediaId: String,
    val mime: String = "audio/wav",
    val bytes: Long = 0,
    val durationMs: Long = 0,
)
