package space.lorleno.clusternode.node

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import space.lorleno.clusternode.data.NodeSettings

/** Réagit aux changements de réglages : vide le cache de rattrapage si le modèle a changé,
 *  réplique dans le catalogue la taille de contexte et les modèles écartés, reconnecte NATS
 *  si l'URL ou le jeton a changé et relance le chargement du nouveau modèle. */
internal class SettingsCollector(private val controller: NodeController) : FlowCollector<NodeSettings> {
    override suspend fun emit(value: NodeSettings) {
        val previous = controller.settings
        // previous is read before the overwrite and is null on the first emission, so that
        // emission never clears the cache, reconnects or reloads.
        controller.settings = value
        // Réplique les deux réglages que possède le catalogue.
        controller.modelCatalog?.contextSize = value.contextSize
        controller.modelCatalog?.modelesEcartes = value.modelesEcartes
        if (previous != null && previous.selectedModelId != value.selectedModelId) {
            // Le modèle a changé : le cache de rattrapage est oublié.
            controller.rattrapage.oublier()
        }
        if (previous != null &&
            (previous.natsUrl != value.natsUrl || previous.natsToken != value.natsToken)
        ) {
            // Seuls l'URL et le jeton NATS déclenchent une reconnexion.
            controller.log(NodeEvent.Level.INFO, "Réglages de connexion modifiés : reconnexion", "nats")
            controller.link.disconnect()
        }
        // This runs after the cache is forgotten, so the reload never uses the old model's cache;
        // with no scope, nothing reloads.
        if (previous != null && previous.selectedModelId != value.selectedModelId) {
            // Écrire le nouveau modèle relance tout de suite son chargement.
            controller.scope?.launch { controller.loadSelectedModel() }
        }
        // Settings equal to the previous ones send no state notification, but the UI is refreshed
        // on every emission.
        if (previous != value) controller.notifyStateChange()
        controller.refreshUi()
    }
}
