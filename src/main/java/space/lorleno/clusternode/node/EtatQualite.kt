package space.lorleno.clusternode.node

/** État d'une passe de qualité. */
sealed interface EtatQualite {
    /**
     * Idle case, with no pass running and no data attached.
     */
    data object Repos : EtatQualite

    /** La passe roule — `question` est la question en cours. */
    data class EnCours(
        val index: Int,
        val total: Int,
        val question: String,
    ) : EtatQualite

    /** Passe close : rapport, fichier du relevé et état de son envoi. */
    data class Fini(
        val rapport: RapportQualite,
        val fichier: String,
        val envoi: EnvoiReleve = EnvoiReleve.Inactif,
        val renvoyer: () -> Unit = {},
    ) : EtatQualite

    /**
     * Failure keeps only a text reason.
     */
    data class Echec(val raison: String) : EtatQualite
}
