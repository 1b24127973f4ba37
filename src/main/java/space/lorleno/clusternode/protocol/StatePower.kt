/*
 * Holds one snapshot of battery, charging, thermal, screen, network and idle state as a
 * kotlinx.serialization data class, and only the two temperatures may be absent.
 */
package space.lorleno.clusternode.protocol

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * Opt-in is required because EncodeDefault is marked experimental in kotlinx.serialization.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class StatePower(
    val batteryPct: Int,
    val charging: Boolean,
    val plugged: String,
    val thermalStatus: Int,
    // Left out of the output while null
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val batteryTempC: Double? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val socTempC: Double? = null,
    val screenOn: Boolean,
    val network: String,
    val deviceIdleMode: Boolean,
)
