package space.lorleno.clusternode.data

import java.util.Locale
import kotlinx.serialization.Serializable

/** Entrée du catalogue des modèles proposés au téléchargement. */
@Serializable
data class CatalogModel(
    val id: String,
    val name: String,
    val quant: String = "",
    val sizeBytes: Long = 0,
    val url: String,
    val minRamMb: Long = 0,
    val expectedTokPerSec: String = "",
    val tier: String = "alternatif",
    val note: String = "",
    // Champs optionnels.
    val paramsB: Double = 0.0,
    val kvBytesPerToken: Long = 0,
    val scoreQualite: Int = 0,
    val kind: String = "chat", // "chat" (défaut) ou "transcription".
    val sha256: String = "",   // SHA-256 du modèle.
    val mmproj: CatalogFile? = null, // projecteur vision associé (fichier supplémentaire).
) {
    /**
     * Exact, case-sensitive match; any other kind counts as chat.
     */
    val isTranscription: Boolean get() = kind == "transcription"
    /**
     * Vision depends only on an mmproj file being present, not on kind.
     */
    val hasVision: Boolean get() = mmproj != null
    /**
     * Decimal gigabytes with a French comma, so 4_370_000_000 bytes shows "4,4 Go", and the
     * default size 0 shows "0,0 Go".
     */
    val sizeGb: String get() = "%.1f Go".format(Locale.FRANCE, sizeBytes / 1_000_000_000.0)
}
