package space.lorleno.clusternode.chat

/** Recharge le modèle rapide [rapide] ; renvoie si le chargement a réussi. */
private class RevenirAuRapideLoader(
    private val chat: ChatEngine,
    private val rapide: String,
) {
    /**
     * Only reports the load result; no phase or journal update here.
     */
    suspend operator fun invoke(): Boolean = chat.controller.loadModel(rapide)
}
