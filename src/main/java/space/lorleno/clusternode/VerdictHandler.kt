package space.lorleno.clusternode

import androidx.compose.runtime.MutableState

import space.lorleno.clusternode.data.VerdictConnu
import space.lorleno.clusternode.node.NodeController

/**
 * Implements the function type, so one instance can be passed wherever a (VerdictConnu) -> Unit
 * callback is expected.
 */
private class VerdictHandler(
    private val app: ClusterNodeApp,
    private val messageSauvegarde: MutableState<String?>,
    private val controller: NodeController,
    private val verdictConnu: MutableState<VerdictConnu?>,
    private val verdictEnCours: MutableState<Boolean>,
) : (VerdictConnu) -> Unit {
    /**
     * Only the holders are captured, so their current values are read when the verdict arrives.
     */
    override fun invoke(verdict: VerdictConnu) = handleVerdict(
        app, messageSauvegarde, controller, verdictConnu, verdictEnCours, verdict
    )
}
