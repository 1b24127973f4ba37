package space.lorleno.clusternode.chat

/**
 * État des modèles médias (vision et transcription) et du téléchargement en cours.
 */
data class MediaUiState(
    val visionModel: String? = null,
    val visionReady: Boolean = false,
    val visionPossible: Boolean = false,
    val visionBytes: Long = 0,
    val transcriptionModel: String? = null,
    val transcriptionReady: Boolean = false,
    val transcriptionBytes: Long = 0,
    val download: TelechargementMieux? = null,
    val transcribing: Boolean = false,
    /** Dernier message d'erreur. */
    val error: String? = null,
)
