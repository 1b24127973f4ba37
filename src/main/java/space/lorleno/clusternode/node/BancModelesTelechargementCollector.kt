package space.lorleno.clusternode.node

import kotlinx.coroutines.flow.FlowCollector

import space.lorleno.clusternode.data.CatalogModel
import space.lorleno.clusternode.data.DownloadState
import space.lorleno.clusternode.data.MesureBanc

private class BancModelesTelechargementCollector(
        private val modele: CatalogModel,
        private val modeles: BancModeles,
        private val index: Int,
        private val candidats: List<CatalogModel>,
        private val faites: List<MesureBanc>,
    ) : FlowCollector<DownloadState?> {
        override suspend fun emit(value: DownloadState?) {
            // A null state carries no progress and is dropped.
            val etat = value ?: return
            // States for another model are ignored, so its progress is never shown under this one.
            if (etat.modelId != modele.id) return
            // A zero rate keeps the last known debitOctets instead of resetting it.
            if (etat.bytesPerSec > 0) modeles.debitOctets = etat.bytesPerSec
            modeles.publier(
                index, candidats, faites, modele, PhaseBanc.TELECHARGEMENT,
                etat.fraction, 0, 0, etat.downloadedBytes,
            )
        }
    }
