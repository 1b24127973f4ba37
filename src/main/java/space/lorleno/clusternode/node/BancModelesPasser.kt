package space.lorleno.clusternode.node

import space.lorleno.clusternode.data.CatalogModel
import space.lorleno.clusternode.data.MesureBanc

/**
 * This only delegates to conclure and runs no measurement itself.
 */
private suspend fun BancModeles.conduireMesures(
        faites: ArrayList<MesureBanc>,
        candidats: List<CatalogModel>,
        debut: Long,
    ) {
        conclure(faites, candidats, debut)
    }
