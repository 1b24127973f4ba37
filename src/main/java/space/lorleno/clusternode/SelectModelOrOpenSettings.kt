/*
 * Chooses a model for the controller: the persisted choice, else the first local model; with
 * neither, it switches to the settings tab.
 */
package space.lorleno.clusternode

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import space.lorleno.clusternode.data.LocalModel
import space.lorleno.clusternode.data.NodeSettings
import space.lorleno.clusternode.node.NodeController

/** Sélectionne un modèle (préférence persistée, sinon le premier) ou ouvre les réglages. */
internal suspend fun selectModelOrOpenSettings(
    controller: NodeController,
    settingsState: State<NodeSettings?>,
    modelsState: State<List<LocalModel>>,
    tabState: MutableState<Tab>,
) {
    val preferred = settingsState.value?.selectedModelId
    // A persisted id wins even if it is not in modelsState; null settings and an empty list both
    // yield null.
    val target = preferred ?: modelsState.value.firstOrNull()?.id
    if (target != null) controller.selectModel(target) else tabState.value = Tab.SETTINGS
}
