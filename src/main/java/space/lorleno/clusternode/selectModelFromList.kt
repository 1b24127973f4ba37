/*
 * Selects a model picked from a list, sending only the entry's id to controller.selectModel.
 */
package space.lorleno.clusternode

import space.lorleno.clusternode.data.CatalogModel
import space.lorleno.clusternode.node.NodeController

internal suspend fun selectModelFromList(controller: NodeController, modele: CatalogModel) {
    controller.selectModel(modele.id)
}
