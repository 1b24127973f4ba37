/*
 * Holds a node's identity, hardware figures, app version, backends, models and context limit as
 * one kotlinx-serializable record.
 */
package space.lorleno.clusternode.protocol

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be missing from decoded input, and kotlinx.serialization omits
 * default-valued fields when encoding unless the format enables encodeDefaults.
 */
@Serializable
data class RegisterRequest(
    val protocol: Int = 1,
    val nodeId: String,
    val name: String,
    val platform: String = "android",
    val os: String,
    val soc: String,
    val cpuCores: Int,
    val ramTotalMb: Long,
    val appVersion: String,
    val backends: List<String>,
    val models: List<ModelDescriptor>,
    val maxCtx: Int,
    val ownerId: String? = null,
    val capability: NodeCapability? = null,
    val deviceProfile: DeviceProfile? = null,
    val capabilities: List<String> = emptyList(),
    val nodeKey: String? = null
)
