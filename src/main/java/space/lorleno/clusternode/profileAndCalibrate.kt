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

/** Lance le profilage, puis calibre si le profilage est approfondi et qu'un modèle est chargé. */
suspend fun profileAndCalibrate(controller: NodeController, approfondie: Boolean, ui: State<NodeUiState>) {
    // Deep mode passes 90.0, otherwise 20.0, and the first argument is always true.
    controller.runProfiling(true, if (approfondie) 90.0 else 20.0)
    // Read after profiling returns, calibration requires deep mode and a loaded model.
    if (approfondie && ui.value.loadedModel != null) controller.calibrerMaintenant()
}
