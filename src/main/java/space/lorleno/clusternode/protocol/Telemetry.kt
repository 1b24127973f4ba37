package space.lorleno.clusternode.protocol

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * Telemetry message sent by a node. Optional readings are left out of the
 * encoded output when they are null.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class Telemetry(
    val protocol: Int = 1,
    val nodeId: String,
    val ts: Long,
    val state: String,
    val batteryPct: Int,
    val charging: Boolean,
    val thermalStatus: Int,
    @EncodeDefault(EncodeDefault.Mode.NEVER) val batteryTempC: Double? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER) val socTempC: Double? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER) val cpuLoad: Double? = null,
    val ramFreeMb: Long,
    val network: String,
    val screenOn: Boolean,
    val loadedModel: String?,
    val currentJobId: String?,
    val tokensPerSec: Double
)
