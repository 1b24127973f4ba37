package space.lorleno.clusternode

import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.launch

import space.lorleno.clusternode.node.NodeController
import space.lorleno.clusternode.node.NodeUiState

/**
 * Like ProfilingAction but without profilagesFaits, and with the ui state added; forwarded
 * unchanged on each call.
 */
internal class ChaleurAction(
    private val app: ClusterNodeApp,
    private val mesureOuverte: MutableState<Boolean>,
    private val chaleur: MutableDoubleState,
    private val controller: NodeController,
    private val ui: State<NodeUiState>,
) : () -> Unit {
    override fun invoke() = handleChaleur(
        app, mesureOuverte, chaleur, controller, ui
    )
}

/** Mesure l'appareil sur la durée de chauffe choisie, puis recalibre si la mesure est ouverte. */
internal fun handleChaleur(
    app: ClusterNodeApp,
    mesureOuverte: MutableState<Boolean>,
    chaleur: MutableDoubleState,
    controller: NodeController,
    ui: State<NodeUiState>,
) {
    app.transferScope.launch { profileAndCalibrate(controller, chaleur.doubleValue, mesureOuverte, ui) }
}
