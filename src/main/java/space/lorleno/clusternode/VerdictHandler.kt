/*
 * Handles a fleet verdict for this device. It stores the verdict for the screen, clears the
 * pending flag, shows which model the fleet kept, and logs the device, model id and number of
 * readings.
 */
package space.lorleno.clusternode

import androidx.compose.runtime.MutableState
import space.lorleno.clusternode.node.NodeEvent

import space.lorleno.clusternode.data.VerdictConnu
import space.lorleno.clusternode.node.NodeController

internal class VerdictHandler(
    private val app: ClusterNodeApp,
    private val messageSauvegarde: MutableState<String?>,
    private val controller: NodeController,
    private val verdictConnu: MutableState<VerdictConnu?>,
    private val verdictEnCours: MutableState<Boolean>,
) : (VerdictConnu) -> Unit {
    override fun invoke(verdict: VerdictConnu) = handleVerdict(
        app, messageSauvegarde, controller, verdictConnu, verdictEnCours, verdict
    )
}

/** Garde le verdict du parc pour l'écran et dit ce que le parc a retenu pour cet appareil. */
internal fun handleVerdict(
    app: ClusterNodeApp,
    messageSauvegarde: MutableState<String?>,
    controller: NodeController,
    verdictConnu: MutableState<VerdictConnu?>,
    verdictEnCours: MutableState<Boolean>,
    verdict: VerdictConnu,
) {
    // The verdict is stored before the pending flag is cleared, so nothing reads "not pending"
    // while the verdict is still empty.
    verdictConnu.value = verdict
    verdictEnCours.value = false
    messageSauvegarde.value = "Le parc connaît cet appareil : ${verdict.retenu.nom}"
    // The log uses the model id, while the screen message above uses its display name.
    controller.log(
        NodeEvent.Level.INFO,
        "Verdict du parc pour ${verdict.appareil} : ${verdict.retenu.id} (${verdict.releves} relevés)",
        "model",
    )
}
