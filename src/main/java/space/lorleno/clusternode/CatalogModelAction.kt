/*
 * Turns one catalog entry into a no-argument callback that, in a coroutine on the given scope,
 * downloads the entry into app.modelStore when it is missing and then selects it through the
 * controller. The download and the selection run in order inside the same coroutine, so the
 * selection waits for the download. A failed download ends the coroutine without selecting
 * anything and without showing a message.
 */
package space.lorleno.clusternode

import androidx.compose.runtime.State

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import space.lorleno.clusternode.data.CatalogModel
import space.lorleno.clusternode.data.ModelCatalog
import space.lorleno.clusternode.node.NodeController
import space.lorleno.clusternode.node.NodeUiState

/**
 * Each invoke starts a new coroutine with the values captured here.
 */
internal class CatalogModelAction(
    private val catalog: ModelCatalog,
    private val modele: CatalogModel,
    private val app: ClusterNodeApp,
    private val ui: State<NodeUiState>,
    private val controller: NodeController,
    private val scope: CoroutineScope,
) : () -> Unit {
    override fun invoke() = handleCatalogAction(
        catalog, modele, app, ui, controller, scope
    )
}

/** Installe l'entrée du catalogue si elle manque, puis la choisit comme modèle actif. */
internal fun handleCatalogAction(
    catalog: ModelCatalog,
    modele: CatalogModel,
    app: ClusterNodeApp,
    ui: State<NodeUiState>,
    controller: NodeController,
    scope: CoroutineScope,
) {
    scope.launch {
        // Because && short-circuits, downloadModel runs only when find returns null.
        if (app.modelStore.find(modele.id) == null &&
            app.modelStore.downloadModel(modele.id, modele.url, modele.sizeBytes, modele.sha256).isFailure
        ) return@launch
        selectCatalogModelInner(controller, modele)
    }
}
