package space.lorleno.clusternode.node

import space.lorleno.clusternode.data.BancResultat
import space.lorleno.clusternode.data.CatalogModel
import space.lorleno.clusternode.data.MesureBanc

/** État d'une campagne, vu depuis l'écran. */
sealed interface EtatBanc {
    /**
     * Idle case. Because EtatBanc is sealed, every exhaustive `when` over it must also handle this
     * object.
     */
    data object Repos : EtatBanc
    /**
     * Progress comes as part-of-whole pairs: index of total, question of questions, octetsFaits of
     * octetsTotal. Nothing here checks that a part stays within its whole.
     */
    data class EnCours(
        val index: Int,
        val total: Int,
        val modele: CatalogModel,
        /** Étape de cette mesure. */
        val phase: PhaseBanc,
        /** Avancement dans l'étape courante. */
        val fractionPhase: Float,
        /** Où l'on en est dans les questions. */
        val question: Int,
        val questions: Int,
        /** Octets reçus / total à télécharger. */
        val octetsFaits: Long,
        val octetsTotal: Long,
        val faites: List<MesureBanc>,
        val meilleur: MesureBanc?,
        val restantSecondes: Int,
    ) : EtatBanc

    /**
     * Success case; it carries only the final result.
     */
    data class Fini(
        val resultat: BancResultat,
    ) : EtatBanc

    /**
     * Failure keeps only a text reason, not the exception that caused it.
     */
    data class Echec(val raison: String) : EtatBanc
}
