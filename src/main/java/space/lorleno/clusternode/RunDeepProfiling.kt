/*
 * Asks the controller to run profiling, passing true and 90.0.
 */
package space.lorleno.clusternode

import space.lorleno.clusternode.node.NodeController

/** Lance le profilage approfondi. */
suspend fun runDeepProfiling(controller: NodeController) {
    controller.runProfiling(true, 90.0)
}
