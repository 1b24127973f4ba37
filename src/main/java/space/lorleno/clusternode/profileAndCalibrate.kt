package space.lorleno.clusternode

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import space.lorleno.clusternode.node.NodeController
import space.lorleno.clusternode.node.NodeUiState

internal suspend fun profileAndCalibrate(
    controller: NodeController,
    chaleur: Double,
    mesureOuverte: MutableState<Boolean>,
    ui: State<NodeUiState>,
) {
    // Profiling always finishes first; the calibration conditions below are checked only after it
    // returns.
    controller.runProfiling(true, chaleur)
    // Recalibrate only while the measurement panel is open and a model is loaded
    if (mesureOuverte.value && ui.value.loadedModel != null) {
        controller.calibrerMaintenant()
    }
}
