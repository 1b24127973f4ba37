package space.lorleno.clusternode.ui

/**
 * Les cinq états visuels de l'appareil.
 */
enum class EtatVisuel {
    /**
     * Declaration order fixes each constant's ordinal; reordering changes ordinal-based values.
     */
    AU_TRAVAIL,
    EN_LIGNE,
    ENDORMI,
    RETRAIT,
    ERREUR,
}
