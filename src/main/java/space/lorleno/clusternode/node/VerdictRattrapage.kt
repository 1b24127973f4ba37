package space.lorleno.clusternode.node

/** Débits observés pour un modèle, et le plancher attendu. */
data class VerdictRattrapage(
    val modelId: String,
    /** Débits observés ; vide si aucune mesure. */
    val observations: List<Double>,
    val plancher: Double,
) {
    /**
     * With no observations this is 0.0 rather than null.
     */
    val debitLePlusHaut get() = observations.maxOrNull() ?: 0.0
}
