package space.lorleno.clusternode.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import space.lorleno.clusternode.data.NodeContribution
import space.lorleno.clusternode.data.NodeSettings
import space.lorleno.clusternode.node.NodeReadiness
import space.lorleno.clusternode.node.NodeUiState
import space.lorleno.clusternode.protocol.NodeStateReport

/** Holds the captured StatusScreen arguments and forwards them to [restartStatusScreen]. */
class StatusScreenRestart(
    val state: NodeUiState,
    val settings: NodeSettings,
    val report: NodeStateReport,
    val contribution: NodeContribution,
    val readiness: NodeReadiness,
    val onAction1: Function0<*>,
    val onAction2: Function0<*>,
    val onAction3: Function0<*>,
    val onAction4: Function0<*>,
    val onChange: Function1<*, *>,
    val modifier: Modifier,
    val changed: Int,
    val changed1: Int,
    val defaults: Int,
) : (Composer, Int) -> Unit {

    /**
     * Arguments are passed in declaration order, with the composer and flags last. The four
     * actions share one type, so a swapped pair would still compile. The changed, changed1 and
     * defaults values are the ones captured, not recomputed on each call.
     */
    override fun invoke(composer: Composer, flags: Int) {
        restartStatusScreen(
            state, settings, report, contribution, readiness, onAction1, onAction2, onAction3, onAction4,
            onChange, modifier, changed, changed1, defaults, composer, flags,
        )
    }
}
