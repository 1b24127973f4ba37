/*
 * Makes a catalog entry the active model by passing only its id to the controller.
 */
package space.lorleno.clusternode

import space.lorleno.clusternode.data.CatalogModel
import space.lorleno.clusternode.node.NodeController

internal suspend fun selectCatalogModel(controller: NodeController, modele: CatalogModel) {
    controller.selectModel(modele.id)
}
