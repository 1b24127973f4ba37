package space.lorleno.clusternode.protocol

import kotlinx.serialization.Serializable

/** Загруженная модель. */
@Serializable
data class StateLoadedModel(
    val id: String,
    val backend: String,
    val ctxSize: Int,
    val loadMs: Long,
    val ramUsedMb: Long,
)
