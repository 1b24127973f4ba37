package space.lorleno.clusternode

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import kotlinx.coroutines.CoroutineScope

import space.lorleno.clusternode.data.CatalogModel
import space.lorleno.clusternode.node.NodeController
import space.lorleno.clusternode.node.NodeUiState

/**
 * Takes the model per call, unlike CatalogModelAction, which fixes one at construction; scope is
 * forwarded unchanged.
 */
private class CatalogModelHandler(
    private val app: ClusterNodeApp,
    private val controller: NodeController,
    private val ui: State<NodeUiState>,
    private val messageSauvegarde: MutableState<String?>,
    private val scope: CoroutineScope,
) : (CatalogModel) -> Unit {
    override fun invoke(modele: CatalogModel) = handleCatalogModel(
        app, controller, ui, messageSauvegarde, scope, modele
    )
}
