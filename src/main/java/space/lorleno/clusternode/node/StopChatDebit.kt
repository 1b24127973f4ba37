/*
 * Forwards modele, debitApres and jetons unchanged to noterDebitObserve, always tagging the call
 * with the literal "stop".
 */
package space.lorleno.clusternode.node

internal suspend fun NodeController.observeStopDebit(
    modele: String,
    debitApres: Double,
    jetons: Int,
) {
    noterDebitObserve(modele, debitApres, jetons, "stop")
}
