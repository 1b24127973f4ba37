package space.lorleno.clusternode.audio

/** Résultat de la transcription d'un enregistrement. */
data class Transcription(
    val text: String,
    val language: String,
    /** Durée de l'audio (ms). */
    val audioMs: Long,
    /** Temps de chargement du modèle (ms). */
    val loadMs: Long,
    val transcribeMs: Long,
    val model: String,
) {
    /** < 1.0 = plus rapide que le temps réel. */
    val realTimeFactor: Double
        get() = if (audioMs > 0) transcribeMs.toDouble() / audioMs else 0.0
}
