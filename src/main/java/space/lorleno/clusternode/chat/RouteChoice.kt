package space.lorleno.clusternode.chat

/**
 * **FR** – Choix de la cible pour l'envoi des messages. Permet de forcer l'exécution
 * locale, de forcer l'envoi au parc de nœuds, ou de s'en remettre au mécanisme par
 * défaut ([AUTO]).
 *
 * **[EN]** – Target choice for sending messages. Lets the caller force local
 * execution, force forwarding to the node parc, or defer to the default mechanism
 * ([AUTO]).
 */
enum class RouteChoice {
    /** FR/EN -- Mécanisme par défaut. */
    AUTO,

    /** FR/EN -- Forcer l'exécution locale. */
    LOCAL,

    /** FR/EN -- Forcer l'envoi au parc de nœuds. */
    PARC,
}
