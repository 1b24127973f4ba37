package space.lorleno.clusternode.protocol

import kotlinx.serialization.Serializable

/** The loaded model. */
@Serializable
data class StateLoadedModel(
    val id: String,
    val backend: String,
    val ctxSize: Int,
    val loadMs: Long,
    val ramUsedMb: Long,
)
