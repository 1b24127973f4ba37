package space.lorleno.clusternode.node

import space.lorleno.clusternode.data.NodeSettings
import space.lorleno.clusternode.nats.LinkState
import space.lorleno.clusternode.protocol.NodeState

/**
 * État de préparation du nœud, calculé depuis les réglages, les modèles,
 * le chargement et l'état du lien. Il répond à « ce téléphone sert-il à
 * quelque chose en ce moment, et sinon quoi faire ? »
 */
data class NodeReadiness(
    val step: ReadinessStep,
    val title: String,
    val explanation: String,
    /** libellé du bouton d'action utile, null si rien à faire */
    val actionLabel: String? = null,
    val actionTarget: ActionTarget? = null,
) {
    /**
     * Only PRET is green. Every earlier step in `of` keeps this false.
     */
    val isGreen: Boolean get() = step == ReadinessStep.PRET

    /** Cible de l'action proposée à l'utilisateur. */
    enum class ActionTarget { REGLAGES, MODELES, CHARGER_MODELE, REPRENDRE }

    companion object {
        /**
         * Ordre = chaîne de causalité : une étape fausse masque les suivantes,
         * jamais l'inverse — on ne propose pas de charger un modèle à un
         * téléphone qui n'a pas encore sa clé, ni de parler au parc à un
         * téléphone en pause.
         */
        fun of(
            settings: NodeSettings?,
            linkState: LinkState,
            nativeAvailable: Boolean,
            installedModels: Int,
            loadedModel: String?,
            nodeState: NodeState,
        ): NodeReadiness = when {
            // This case sets no action label or target, so nothing is offered until the settings
            // arrive.
            settings == null ->
                NodeReadiness(
                    ReadinessStep.MODELE_ABSENT, // étape provisoire tant que les réglages ne sont pas lus
                    "Démarrage",
                    "Le nœud lit ses réglages.",
                )

            // This is checked before the key because no setting or model can make up for a missing
            // native library, which is why no action is offered.
            !nativeAvailable ->
                NodeReadiness(
                    ReadinessStep.MOTEUR_INDISPONIBLE,
                    "Moteur d’inférence indisponible",
                    "La bibliothèque native ne s’est pas chargée sur cet appareil. " +
                        "Ce téléphone ne peut pas générer — l’architecture de son processeur n’est probablement pas celle de cette version.",
                )

            // A token that is empty or only whitespace counts as missing.
            settings.natsToken.isBlank() ->
                NodeReadiness(
                    ReadinessStep.CLE_MANQUANTE,
                    "Il reste à configurer ce nœud",
                    "Ce téléphone n’a pas encore sa clé : sans elle il ne peut pas rejoindre le parc. " +
                        "Elle t’a été donnée avec l’app.",
                    actionLabel = "Coller la clé du nœud",
                    actionTarget = NodeReadiness.ActionTarget.REGLAGES,
                )

            installedModels == 0 ->
                NodeReadiness(
                    ReadinessStep.MODELE_ABSENT,
                    "Il manque un modèle",
                    "Ce téléphone est configuré mais n’a rien à faire tourner. " +
                        "Il lui faut un fichier de modèle, téléchargé une fois.",
                    actionLabel = "Choisir un modèle",
                    actionTarget = NodeReadiness.ActionTarget.MODELES,
                )

            // This is reached only when at least one model is installed, so "load" never points at
            // a file that is absent.
            loadedModel == null ->
                NodeReadiness(
                    ReadinessStep.MODELE_NON_CHARGE,
                    "Le modèle n’est pas chargé",
                    "Le fichier est sur l’appareil, mais il n’est pas en mémoire. Le charger prend une à deux secondes.",
                    actionLabel = "Charger le modèle",
                    actionTarget = NodeReadiness.ActionTarget.CHARGER_MODELE,
                )

            // Either the saved setting or the reported node state is enough to show a pause. It is
            // checked before the link so that a paused node is not reported as offline.
            settings.paused || nodeState == NodeState.PAUSED ->
                NodeReadiness(
                    ReadinessStep.EN_PAUSE,
                    "En pause",
                    "Ce téléphone ne réclame plus de travail. Il reste configuré : reprendre le remet en ligne immédiatement.",
                    actionLabel = "Reprendre le travail",
                    actionTarget = NodeReadiness.ActionTarget.REPRENDRE,
                )

            // Every link state except CONNECTED lands here, including ones that may be passing.
            linkState != LinkState.CONNECTED ->
                NodeReadiness(
                    ReadinessStep.HORS_LIGNE,
                    "Pas encore connecté au parc",
                    "Tout est en place sur ce téléphone, mais le lien avec le coordinateur n’est pas établi. " +
                        "Le nœud réessaie tout seul ; si ça dure, la clé ou l’adresse est peut-être fausse.",
                    actionLabel = "Vérifier la connexion",
                    actionTarget = NodeReadiness.ActionTarget.REGLAGES,
                )

            else ->
                NodeReadiness(
                    ReadinessStep.PRET,
                    "Prêt",
                    "Ce téléphone est en ligne et attend du travail.",
                )
        }
    }
}
