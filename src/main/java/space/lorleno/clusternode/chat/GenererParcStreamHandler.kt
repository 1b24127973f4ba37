package space.lorleno.clusternode.chat

/** Callback de streaming de la génération via le parc : ajoute chaque fragment au texte en cours. */
private class GenererParcStreamHandler(
    private val chat: ChatEngine,
) {
    suspend operator fun invoke(chunk: String) {
        // One fragment counts as one token; the first one clears any status phase.
        chat._ui.value = chat._ui.value.copy(streaming = chat._ui.value.streaming + chunk, streamTokens = chat._ui.value.streamTokens + 1, phase = null)
    }
}
