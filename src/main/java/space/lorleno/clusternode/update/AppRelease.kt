package space.lorleno.clusternode.update

import kotlinx.serialization.Serializable

/**
 * Parsed contents of the _latest.json_ manifest.
 */
@Serializable
data class AppRelease(
    val versionCode: Int = 0,
    val versionName: String = "",
    val apkUrl: String = "",
    val sizeBytes: Long = 0L,
    val sha256: String = "",
    val releasedAt: String = "",
    val notes: String = "",
)
