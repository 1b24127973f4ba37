package space.lorleno.clusternode.protocol

import kotlinx.serialization.Serializable

/**
 * Описание текущей задачи ноды: какую задачу выполняет и сколько на неё потрачено токенов.
 */
@Serializable
data class StateCurrentJob(
    val jobId: String,
    val startedAt: Long,
    val tokensSoFar: Int,
)
