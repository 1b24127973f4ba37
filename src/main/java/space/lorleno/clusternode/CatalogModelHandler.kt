/*
 * Turns the chosen catalog entry into a callback. In a coroutine, it downloads the entry when the
 * store does not have it, selects it, and reports the outcome through messageSauvegarde. Unlike
 * handleCatalogAction, a failed download is shown on screen.
 */
package space.lorleno.clusternode

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import space.lorleno.clusternode.data.CatalogModel
import space.lorleno.clusternode.node.NodeController
import space.lorleno.clusternode.node.NodeUiState

/**
 * The CatalogModel comes with each call, while everything else is captured once.
 */
internal class CatalogModelHandler(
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

/** Télécharge le modèle choisi dans le catalogue et le choisit ; un échec est dit à l'écran. */
internal fun handleCatalogModel(
    app: ClusterNodeApp,
    controller: NodeController,
    ui: State<NodeUiState>,
    messageSauvegarde: MutableState<String?>,
    scope: CoroutineScope,
    modele: CatalogModel,
) {
    scope.launch {
        if (app.modelStore.find(modele.id) == null) {
            app.modelStore.downloadModel(modele.id, modele.url, modele.sizeBytes, modele.sha256)
                .onFailure {
                    messageSauvegarde.value = "Téléchargement impossible : ${it.message}"
                    // Since onFailure is inline, this returns from the whole launch block,
                    // skipping both selection and the success message.
                    return@launch
                }
        }
        selectCatalogModel(controller, modele)
        // This is written only after selectModel returns, so it never appears for a failed
        // download.
        messageSauvegarde.value = "${modele.name} est le modèle actif"
    }
}
