package space.lorleno.clusternode

import space.lorleno.clusternode.node.NodeController

/** Bascule le signal « prêt » du nœud. */
internal suspend fun setReady(controller: NodeController, ready: Boolean) {
    // The ready flag is forwarded unchanged; true and false both reach setPret.
    controller.setPret(ready)
}
