package space.lorleno.clusternode.audio

/**
 * État du recorder micro.
 */
sealed interface RecorderState {
    data object Idle : RecorderState

    /**
     * Fields are immutable, so each elapsed-time update needs a new Recording instance.
     */
    data class Recording(
        val startedAt: Long,
        /** Millisecondes écoulées depuis le début de l'enregistrement. */
        val elapsedMs: Long,
    ) : RecorderState

    data class Failed(val reason: String) : RecorderState
}
