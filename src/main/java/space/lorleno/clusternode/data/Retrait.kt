package space.lorleno.clusternode.data

/**
 * Raison pour laquelle un parc ne reçoit plus cet appareil ; `wire` est la valeur échangée.
 */
enum class Retrait(
    val wire: String,
    /** Le message qui explique le retrait. */
    val phrase: String,
    /** Indique s’il faut effacer la clé locale. */
    val effaceLaCle: Boolean,
) {
    /**
     * Only this reason erases the local key; both reasons ask for a new join code.
     */
    RETIRE(
        "revoked",
        "Cet appareil a été retiré de son parc. Pour qu’il travaille de nouveau, rejoignez un parc avec un nouveau code.",
        effaceLaCle = true,
    ),
    /**
     * The local key is kept here, unlike RETIRE.
     */
    INCONNU(
        "unknown",
        "Ce parc ne reconnaît pas cet appareil. Rejoignez-le avec un nouveau code.",
        effaceLaCle = false,
    );

    /**
     * A null or unrecognised value yields null, since every `wire` is a non-null distinct string.
     */
    companion object {
        /** Le retrait dont la valeur `wire` correspond, ou null si aucun ne correspond. */
        fun of(wire: String?): Retrait? = entries.firstOrNull { it.wire == wire }
    }
}
