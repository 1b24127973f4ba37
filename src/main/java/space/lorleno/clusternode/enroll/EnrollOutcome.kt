package space.lorleno.clusternode.enroll

/**
 * Résultat d'une demande d'enrôlement.
 */
sealed interface EnrollOutcome {
    /** Enrôlement accepté. */
    data class Reussi(val enrollment: Enrollment) : EnrollOutcome

    /**
     * Enrôlement refusé — [raison] est le motif du refus, [message] le texte
     * humain associé.
     */
    data class Refuse(
        val raison: RefusEnrolement,
        val message: String,
    ) : EnrollOutcome

    /**
     * Enrôlement impossible pour le moment ; [pasEncore] indique que
     * l'enrôlement n'est pas encore disponible.
     */
    data class Indisponible(val message: String, val pasEncore: Boolean) : EnrollOutcome
}
