/*
 * Maps a Boolean toggle onto the measurement panel. Opening it delegates to handleProfiling, which
 * sets mesureOuverte to true and launches profiling on app.transferScope. Closing only sets the
 * flag to false and touches nothing else.
 */
package space.lorleno.clusternode

import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import space.lorleno.clusternode.node.NodeController
import space.lorleno.clusternode.node.NodeUiState

internal class MesureToggleHandler(
    private val app: ClusterNodeApp,
    private val chaleur: MutableDoubleState,
    private val profilagesFaits: MutableState<Int>,
    private val mesureOuverte: MutableState<Boolean>,
    private val controller: NodeController,
    private val ui: State<NodeUiState>,
) : (Boolean) -> Unit {
    override fun invoke(ouvert: Boolean) = handleMesureToggle(
        app, chaleur, profilagesFaits, mesureOuverte, controller, ui, ouvert
    )
}

/** Ouvre ou ferme la mesure ; l'ouvrir lance le profilage comme ProfilingAction. */
internal fun handleMesureToggle(
    app: ClusterNodeApp,
    chaleur: MutableDoubleState,
    profilagesFaits: MutableState<Int>,
    mesureOuverte: MutableState<Boolean>,
    controller: NodeController,
    ui: State<NodeUiState>,
    ouvert: Boolean,
) {
    // On the open path this function never writes mesureOuverte itself; handleProfiling sets it
    // before launching.
    if (ouvert) handleProfiling(app, chaleur, profilagesFaits, mesureOuverte, controller)
    else mesureOuverte.value = false
}
