/*
 * Carries one snapshot of a model download; fraction and percent are derived from the byte counts
 * on each read.
 */
package space.lorleno.clusternode.data

/** Progression du téléchargement en cours, publiée par [ModelStore.download]. */
data class DownloadState(
    val modelId: String,
    val downloadedBytes: Long,
    val totalBytes: Long,
    val resumed: Boolean,
    val bytesPerSec: Long,
    val stalled: Boolean,
    val retries: Int,
) {
    /** Part reçue, de 0 à 1 ; 0 tant que la taille totale est inconnue. */
    val fraction: Float
        get() = if (totalBytes > 0) (downloadedBytes.toFloat() / totalBytes).coerceIn(0f, 1f) else 0f

    /**
     * Truncated, not rounded: a fraction of 0.999 gives 99, so 100 appears only once every byte is
     * in.
     */
    val percent: Int get() = (fraction * 100).toInt()
}
