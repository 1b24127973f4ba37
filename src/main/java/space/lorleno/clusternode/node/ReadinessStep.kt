package space.lorleno.clusternode.node

/**
 * Les étapes de préparation du nœud, jusqu'à ce qu'il soit prêt.
 */
enum class ReadinessStep {
    /**
     * Declaration order fixes each entry's ordinal; reordering changes ordinal comparisons.
     */
    CLE_MANQUANTE,
    MODELE_ABSENT,
    MODELE_NON_CHARGE,
    HORS_LIGNE,
    MOTEUR_INDISPONIBLE,
    EN_PAUSE,
    PRET,
}
