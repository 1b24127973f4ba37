package space.lorleno.clusternode.data

import kotlinx.serialization.Serializable

/** Telemetry snapshot reported by a remote node; every field is optional. */
@Serializable
data class RemoteTelemetry(
    val state: String? = null,
    val batteryPct: Int? = null,
    val charging: Boolean? = null,
    val thermalStatus: Int? = null,
    val batteryTempC: Double? = null,
    val socTempC: Double? = null,
    // free RAM in MB
    val ramFreeMb: Long? = null,
    val network: String? = null,
    val screenOn: Boolean? = null,
    val loadedModel: String? = null,
    // id of the job currently running, if any
    val currentJobId: String? = null,
    val tokensPerSec: Double? = null,
)
