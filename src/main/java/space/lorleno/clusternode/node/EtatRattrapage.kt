package space.lorleno.clusternode.node

/**
 * État de la bascule auto vers le **modèle universel**, décidée sur un signal de débit.
 */
data class EtatRattrapage(
    /** Le modèle quitté. */
    val ancienModele: String,
    /** `null` s'il n'y a pas de successeur. */
    val nouveauModele: String?,
    /** Débit mesuré sur cette requête. */
    val debitObserve: Double,
    /** Le débit plancher attendu. */
    val plancher: Double,
    val phase: Phase,
    /** Ce qui va se passer ou ce qui s'est passé, en langage de tous les jours. */
    val detail: String,
) {
    /**
     * Declaration order sets each phase's ordinal and its compareTo order, so reordering changes
     * any comparison between phases.
     */
    enum class Phase { TELECHARGEMENT, CHARGEMENT, FAIT, IMPOSSIBLE }
}
