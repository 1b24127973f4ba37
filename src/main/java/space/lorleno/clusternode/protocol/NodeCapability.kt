package space.lorleno.clusternode.protocol

import kotlinx.serialization.Serializable

/**
 * Capacité mesurée du téléphone.
 *
 * tier est le palier associé à tokPerSec, affiché via tierLabel.
 */
@Serializable
data class NodeCapability(
    val measuredAt: Long,
    val model: String,
    val tokPerSec: Double,
    val promptTokPerSec: Double,
    val loadMs: Long,
    val backend: String,
    val tier: String,
) {
    companion object {
        /** Palier dérivé de tok_per_sec. */
        fun tierOf(tokPerSec: Double): String = when {
            // Each bound is exclusive, so exactly 8.0 tok/s gives "moyen" and 25.0 gives "rapide".
            tokPerSec < 8 -> "leger"
            tokPerSec < 25 -> "moyen"
            // NaN fails every comparison, so it also falls through to "gros".
            tokPerSec < 80 -> "rapide"
            else -> "gros"
        }

        /** Libellé affiché pour un palier ; un palier inconnu est rendu tel quel. */
        fun tierLabel(tier: String): String = when (tier) {
            "leger" -> "palier léger"
            "moyen" -> "palier moyen"
            "rapide" -> "palier rapide"
            "gros" -> "palier gros"
            else -> tier
        }
    }
}
