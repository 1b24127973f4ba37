package space.lorleno.clusternode.protocol

import kotlinx.serialization.Serializable

/**
 * Resultat de la mesure d'un backend (benchmark GFLOPS).
 *
 *  • **gflops = null** : backend non mesure.
 *  • **gflops renseigne** : backend mesure ; [gainVsCpu] donne le gain par
 *    rapport au CPU et [type] le materiel ("inconnu" si jamais mesure).
 */
@Serializable
data class BackendMeasure(
    val name: String,
    /** Dossier compile du backend */
    val registry: String = "",
    val type: String = "inconnu",
    val gflops: Double? = null,
    val gainVsCpu: Double? = null,
    val error: String? = null,
    /** RAM libre/totale de ce backend au moment du test */
    val memFreeBytes: Long = 0L,
    val memTotalBytes: Long = 0L,
)
