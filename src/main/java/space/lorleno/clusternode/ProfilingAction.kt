package space.lorleno.clusternode

import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState

import space.lorleno.clusternode.node.NodeController

/**
 * A zero-argument action; chaleur is handed on as its holder, not as a fixed Double.
 */
private class ProfilingAction(
    private val app: ClusterNodeApp,
    private val chaleur: MutableDoubleState,
    private val profilageIntervalle: MutableState<Int>,
    private val mesureOuverte: MutableState<Boolean>,
    private val controller: NodeController,
) : () -> Unit {
    override fun invoke() = handleProfiling(
        app, chaleur, profilageIntervalle, mesureOuverte, controller
    )
}
