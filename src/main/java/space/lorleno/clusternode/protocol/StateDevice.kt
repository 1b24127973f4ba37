package space.lorleno.clusternode.protocol

import kotlinx.serialization.Serializable

/**
 * What the device is.
 */
@Serializable
data class StateDevice(
    val manufacturer: String,
    val model: String,
    val soc: String,
    val abi: String,
    val android: String,
    val sdkInt: Int,
    val rom: String,
    val cpuCores: Int,
    val ramTotalMb: Long,
    val storageFreeMb: Long,
)
