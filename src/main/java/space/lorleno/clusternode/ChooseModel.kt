package space.lorleno.clusternode

import space.lorleno.clusternode.node.NodeController

/** Choisit un modèle comme modèle actif. */
suspend fun chooseModel(controller: NodeController, id: String) {
    // This is the same call as chooseModelSecond, and installPair makes it after installing.
    controller.selectModel(id)
}
