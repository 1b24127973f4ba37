/*
 * Opens the measurement panel and runs profiling on app.transferScope with the current warm-up
 * duration, counting each profiling run that completes.
 */
package space.lorleno.clusternode

import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.launch

import space.lorleno.clusternode.node.NodeController

internal class ProfilingAction(
    private val app: ClusterNodeApp,
    private val chaleur: MutableDoubleState,
    private val profilagesFaits: MutableState<Int>,
    private val mesureOuverte: MutableState<Boolean>,
    private val controller: NodeController,
) : () -> Unit {
    override fun invoke() = handleProfiling(
        app, chaleur, profilagesFaits, mesureOuverte, controller
    )
}

/** Ouvre la mesure et lance le profilage sur la durée de chauffe choisie. */
internal fun handleProfiling(
    app: ClusterNodeApp,
    chaleur: MutableDoubleState,
    profilagesFaits: MutableState<Int>,
    mesureOuverte: MutableState<Boolean>,
    controller: NodeController,
) {
    // This is set before launch, so the panel counts as open before profiling starts.
    mesureOuverte.value = true
    app.transferScope.launch {
        // The warm-up duration is read when the coroutine runs, not when the action was built.
        controller.runProfiling(true, chaleur.doubleValue)
        // The count rises only after runProfiling returns normally, so a call that throws leaves
        // it unchanged.
        profilagesFaits.value += 1
    }
}
