/*
 * Does the same as selectCatalogModel: only the entry's id reaches controller.selectModel.
 */
package space.lorleno.clusternode

import space.lorleno.clusternode.data.CatalogModel
import space.lorleno.clusternode.node.NodeController

internal suspend fun selectCatalogModelInner(controller: NodeController, modele: CatalogModel) {
    controller.selectModel(modele.id)
}
