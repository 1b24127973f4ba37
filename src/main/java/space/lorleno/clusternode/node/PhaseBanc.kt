package space.lorleno.clusternode.node

/**
 * Les phases du banc de mesure.
 */
enum class PhaseBanc {
    /**
     * Declaration order fixes ordinal and compareTo, so reordering changes both.
     */
    TELECHARGEMENT, CHARGEMENT, VITESSE, QUALITE, VERDICT,
}
