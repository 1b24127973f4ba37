/*
 * Holds one serializable benchmark result for a model, with display strings derived from the raw
 * fields using French number formatting.
 */
package space.lorleno.clusternode.data

import java.util.Locale
import kotlinx.serialization.Serializable

@Serializable
data class MesureBanc(
    val modelId: String,
    val nom: String,
    val quant: String = "",
    /** Taille (octets). */
    val tailleOctets: Long = 0,
    val scoreCatalogue: Int = 0,
    val vitesseSoutenue: Double = 0.0,
    val vitesseQuestions: Double = 0.0,
    val correctes: Int = 0,
    val verifiables: Int = 0,
    val chargementMs: Long = 0,
    val dureeMs: Long = 0,
    val telechargeParLeBanc: Boolean = false,
    val echec: String? = null
) {
    /**
     * Counts as a success only with no failure message and a positive sustained speed, so zero
     * speed means failure.
     */
    val reussi get() = echec == null && vitesseSoutenue > 0

    /**
     * Uses decimal gigabytes, so 4_500_000_000 bytes gives "4,5 Go".
     */
    val tailleGo: String get() = "%.1f Go".format(Locale.FRANCE, tailleOctets / 1_000_000_000.0)
    val vitesse: String get() = "%.1f".format(Locale.FRANCE, vitesseSoutenue)
    /**
     * Shows "—" when nothing was checkable, which avoids a "0/0" ratio.
     */
    val justesse: String get() = if (verifiables > 0) "$correctes/$verifiables" else "—"
}
