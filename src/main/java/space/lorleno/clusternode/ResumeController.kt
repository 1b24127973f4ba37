package space.lorleno.clusternode

import space.lorleno.clusternode.node.NodeController

/** Relance le contrôleur (désactive la pause). */
internal suspend fun resumeController(controller: NodeController) {
    // Passing false lifts the pause; nothing else about the controller changes here.
    controller.setPaused(false)
}
