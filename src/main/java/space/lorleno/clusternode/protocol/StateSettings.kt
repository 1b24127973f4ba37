/*
 * Holds a serializable snapshot of node settings; the token appears only as a Boolean flag, so the
 * value itself is never carried.
 */
package space.lorleno.clusternode.protocol

import kotlinx.serialization.Serializable

/**
 * Because ownerId defaults to null, encoded input that lacks that key still decodes.
 */
@Serializable
data class StateSettings(
    val natsHost: String,
    val tokenSet: Boolean,
    val minBatteryPct: Int,
    val wifiOnly: Boolean,
    val allowWhenScreenOn: Boolean,
    val paused: Boolean,
    val logsEnabled: Boolean,
    val contextSize: Int,
    /** Optional; omitted from the encoded form when null. */
    val ownerId: String? = null,
)
