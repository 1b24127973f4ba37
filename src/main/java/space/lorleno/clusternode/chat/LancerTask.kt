package space.lorleno.clusternode.chat

/** Le job de génération (annulable) : route le tour selon [routage] et exécute la variante dédiée,
 *  puis relâche [running]. Une annulation remonte à [cloturer] avant la propagation. */
private class LancerTask(
    private val chat: ChatEngine,
    private val routage: Routage,
) {

    suspend fun run() {
        try {
            when (val r = routage) {
                is Routage.Local -> chat.genererLocal(r)
                is Routage.Parc -> chat.genererParc(r)
                is Routage.Impossible -> Unit
            }
        } catch (annulation: kotlin.coroutines.cancellation.CancellationException) {
            // Close the turn as cancelled, then rethrow so the coroutine stays cancelled.
            chat.cloturer(true, null, routage)
            throw annulation
        } finally {
            // Released on every exit, including errors and Impossible routes.
            chat.running = null
        }
    }
}
