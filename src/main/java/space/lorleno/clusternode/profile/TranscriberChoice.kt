package space.lorleno.clusternode.profile

import space.lorleno.clusternode.data.CatalogModel
import space.lorleno.clusternode.protocol.DeviceProfile

/**
 * Choix automatique du modèle de transcription selon l'appareil.
 *
 * On ne retient que les modèles qui tiennent en mémoire, puis, parmi eux, ceux
 * dont le facteur temps réel (secondes de calcul par seconde d'audio) ne
 * dépasse pas [RTF_MAX]. Parmi ceux-là, on prend le plus gros ; si aucun ne
 * passe, le plus petit qui tient en mémoire.
 */
object TranscriberChoice {

    data class Estimate(
        val model: CatalogModel,
        /** Secondes de calcul par seconde d'audio ; null = inconnu. */
        val realTimeFactor: Double?,
        val memoryMb: Long,
        val fits: Boolean,
    )

    /** Rendement de l'encodage par défaut, quand le profil n'en fournit pas de positif. */
    const val ETA_ENCODE_DEFAUT = 0.35

    /** Surcoût du décodage texte (~15 %). */
    private const val SURCOUT_DECODAGE = 1.15

    private const val FENETRE_S = 30.0
    const val RTF_MAX = 1.0

    /** Mémoire estimée depuis la taille du fichier du modèle. */
    private const val MEMOIRE_PAR_OCTET_DE_FICHIER = 1.6

    /**
     * GFLOP par fenêtre de 30 s selon la forme du modèle, reconnue dans son id.
     * Ordre = priorité de recherche.
     */
    private val GFLOP_PAR_FENETRE = listOf(
        "large" to 1900.0,
        "turbo" to 1900.0,
        "medium" to 920.0,
        "small" to 260.0,
        "base" to 60.0,
        "tiny" to 24.0,
    )

    fun gflopParFenetre(model: CatalogModel): Double? {
        val id = model.id.lowercase()
        // First match wins, so an id containing both "large" and "turbo" gets the "large" cost. An
        // id matching no form gives null, which leaves the real-time factor unknown.
        return GFLOP_PAR_FENETRE.firstOrNull { (forme, _) -> forme in id }?.second
    }

    /** Estimation pour un modèle et un profil. */
    fun estimate(profile: DeviceProfile?, model: CatalogModel): Estimate {
        val memory = (model.sizeBytes * MEMOIRE_PAR_OCTET_DE_FICHIER / (1024 * 1024)).toLong()
        val usable = profile?.usableMemMB
        // Pas de profil = on ne sait pas : on laisse passer.
        val fits = usable == null || memory <= usable * 0.8
        val computeGflops = profile?.computeGFLOPS
        val encodeGflop = gflopParFenetre(model)
        val rtf = if (computeGflops != null && computeGflops > 0 && encodeGflop != null) {
            val eta = profile?.etaPrefill?.takeIf { it > 0 } ?: ETA_ENCODE_DEFAUT
            // Example: 260 GFLOP per window at 100 GFLOPS and eta 0.35 takes about 7.43 s per 30 s
            // window. That is 0.248 s per second of audio, or about 0.285 after the 1.15 decode
            // overhead.
            encodeGflop / (computeGflops * eta) / FENETRE_S * SURCOUT_DECODAGE
        } else {
            null
        }
        return Estimate(model, rtf, memory, fits)
    }

    /**
     * Modèle automatique parmi [candidates] : le plus gros qui tient en mémoire
     * et transcrit en temps réel ; sinon le plus petit qui tient en mémoire ;
     * sinon le plus petit candidat. Null si aucun candidat.
     */
    fun choose(profile: DeviceProfile?, candidates: List<CatalogModel>): CatalogModel? {
        if (candidates.isEmpty()) return null
        val estimates = candidates.map { estimate(profile, it) }
        val fitting = estimates.filter { it.fits }
        // With nothing fitting, size alone decides, even when no profile value is known.
        if (fitting.isEmpty()) return candidates.minBy { it.sizeBytes }
        // An unknown factor counts as too slow, so such models are only picked through the
        // smallest-fitting fallback.
        val realTime = fitting.filter { (it.realTimeFactor ?: Double.MAX_VALUE) <= RTF_MAX }
        return realTime.maxByOrNull { it.model.sizeBytes }?.model
            ?: fitting.minBy { it.model.sizeBytes }.model
    }
}
