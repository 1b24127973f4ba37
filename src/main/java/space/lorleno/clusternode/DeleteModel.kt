/*
 * Deletes a stored model, clears the saved selection if it pointed to that model, then notifies
 * the controller of the change.
 */
package space.lorleno.clusternode

import androidx.compose.runtime.State
import space.lorleno.clusternode.data.NodeSettings
import space.lorleno.clusternode.node.NodeController

/** Supprime un modèle (modèle actif réinitialisé si c'était lui). */
suspend fun deleteModel(
    app: ClusterNodeApp,
    id: String,
    controller: NodeController,
    settings: State<NodeSettings?>
) {
    app.modelStore.delete(id)
    // The comparison uses the settings snapshot passed in, so a null value skips clearing.
    if (settings.value?.selectedModelId == id) {
        app.settingsRepository.setSelectedModel(null)
    }
    controller.notifyStateChange()
}
