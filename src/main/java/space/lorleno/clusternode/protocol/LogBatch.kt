/*
 * Groups log lines from one node into a serializable batch whose protocol number defaults to 1.
 */
package space.lorleno.clusternode.protocol

import kotlinx.serialization.Serializable

@Serializable
data class LogBatch(
    val protocol: Int = 1,
    val nodeId: String,
    val lines: List<LogLine>,
)
