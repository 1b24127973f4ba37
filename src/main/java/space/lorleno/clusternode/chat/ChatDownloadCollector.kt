package space.lorleno.clusternode.chat

import kotlinx.coroutines.flow.FlowCollector
import space.lorleno.clusternode.data.DownloadState

/**
 * Collecteur du flux global de téléchargements (cf. [ChatEngine.telecharger]) :
 * reflète la progression du modèle ciblé dans l'état de l'interface.
 */
internal class ChatDownloadCollector(
    private val cible: ModeleMeilleur,
    private val engine: ChatEngine,
) : FlowCollector<DownloadState?> {
    override suspend fun emit(state: DownloadState?) {
        // Null states and downloads of other models are ignored so they never overwrite this
        // model's progress.
        if (state == null || state.modelId != cible.id) return
        // A non-positive totalBytes falls back to cible.octets.
        engine._ui.value = engine._ui.value.copy(
            telechargement = TelechargementMieux(
                nom = cible.nom,
                fraction = state.fraction,
                octetsRecus = state.downloadedBytes,
                totalOctets = state.totalBytes.takeIf { it > 0 } ?: cible.octets,
            ),
        )
    }
}
