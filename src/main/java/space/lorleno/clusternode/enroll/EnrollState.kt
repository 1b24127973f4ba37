package space.lorleno.clusternode.enroll

/**
 * État de l'enrôlement.
 *
 * - [Repos] : rien en cours.
 * - [EnCours] : une demande d'enrôlement attend encore sa réponse.
 * - [Reussi] : enrôlement réussi ; [nom] est le nom du nœud, s'il est connu.
 * - [Echec] : enrôlement échoué — [pasEncore] distingue « l'enrôlement
 *   n'est pas encore disponible » d'une vraie erreur ; [raison] porte le
 *   motif du refus quand il est connu ; [message] est le texte associé.
 */
sealed interface EnrollState {
    data object Repos : EnrollState

    data object EnCours : EnrollState

    data class Reussi(val nom: String?) : EnrollState

    /**
     * raison defaults to null, so a failure that is not a refusal can be built from message and
     * pasEncore alone.
     */
    data class Echec(
        val message: String,
        val pasEncore: Boolean,
        val raison: RefusEnrolement? = null,
    ) : EnrollState
}
