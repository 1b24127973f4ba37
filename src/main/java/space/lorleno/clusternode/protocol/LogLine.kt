/*
 * Holds one serializable log entry with a numeric timestamp, level, tag and message text.
 */
package space.lorleno.clusternode.protocol

import kotlinx.serialization.Serializable

@Serializable
data class LogLine(
    val ts: Long,
    val level: String,
    val tag: String,
    val msg: String,
)
