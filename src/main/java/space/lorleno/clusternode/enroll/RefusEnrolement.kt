package space.lorleno.clusternode.enroll

/**
 * Raison structurée d'un refus d'enrôlement.
 */
enum class RefusEnrolement {
    /** Code expiré. */
    EXPIRE,

    /** Code déjà utilisé. */
    DEJA_UTILISE,

    /** Code inconnu. */
    INCONNU,

    /** Trop de tentatives. */
    TROP_D_ESSAIS,

    /** Autre refus. */
    AUTRE,
}
