/*
 * Each update state is a separate case of one sealed type, so a Kotlin `when` over a status can be
 * exhaustive; only Downloading derives values beyond the data it holds.
 */
package space.lorleno.clusternode.update

import java.io.File

/** The self-update flow: check → download → verify → ready, plus terminal/idle states. */
sealed interface UpdateStatus {
    data object Idle : UpdateStatus
    data object Checking : UpdateStatus
    data class UpToDate(val release: AppRelease?) : UpdateStatus
    data class Available(val release: AppRelease) : UpdateStatus
    data class Downloading(val release: AppRelease, val downloadedBytes: Long, val totalBytes: Long) : UpdateStatus {
        /**
         * A zero or negative total gives 0. Otherwise the ratio is clamped, so 150 of 100 bytes
         * reads 1.0.
         */
        val fraction: Float get() = if (totalBytes <= 0) 0f else (downloadedBytes.toFloat() / totalBytes).coerceIn(0f, 1f)
        /**
         * Truncates rather than rounds, so a fraction of 0.999 shows 99.
         */
        val percent: Int get() = (fraction * 100).toInt()
    }
    data class Verifying(val release: AppRelease) : UpdateStatus
    data class Ready(val release: AppRelease, val file: File) : UpdateStatus
    data class Failed(val message: String, val release: AppRelease?) : UpdateStatus
}
