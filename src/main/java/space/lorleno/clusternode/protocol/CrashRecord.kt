package space.lorleno.clusternode.protocol

import kotlinx.serialization.Serializable

/**
 * One recorded crash: timestamp, message and stack trace.
 */
@Serializable
data class CrashRecord(
    val ts: Long,
    val message: String,
    val stack: String,
)
