/*
 * Sealed states for a report upload, so a `when` can cover idle, in-progress, sent-with-file and
 * failed-with-reason.
 */
package space.lorleno.clusternode.node

// État de l'envoi d'un relevé.
sealed interface EnvoiReleve {
    data object Inactif : EnvoiReleve
    data object EnCours : EnvoiReleve
    data class Envoye(val fichier: String) : EnvoiReleve
    data class Echoue(val raison: String) : EnvoiReleve
}
