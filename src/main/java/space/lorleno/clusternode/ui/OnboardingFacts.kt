package space.lorleno.clusternode.ui

import space.lorleno.clusternode.data.CatalogModel
import space.lorleno.clusternode.data.DownloadState
import space.lorleno.clusternode.profile.DeviceProfiler
import space.lorleno.clusternode.protocol.DeviceProfile
import space.lorleno.clusternode.protocol.NodeCapability

/** Faits collectés sur l'appareil pour l'onboarding. */
data class OnboardingFacts(
    val deviceName: String,
    val totalRamMb: Long,
    val freeStorageMb: Long,
    val cpuCores: Int,
    val backends: List<String>,
    val tokenSet: Boolean,
    val recommended: CatalogModel?,
    val recommendedWarning: String?,
    val noModelReason: String?,
    val download: DownloadState?,
    val installedModels: Int,
    val loadedModel: String?,
    val capability: NodeCapability?,
    val calibrating: Boolean,
    val profile: DeviceProfile?,
    val profiling: Boolean,
    val profilingStep: DeviceProfiler.Step?,
)
