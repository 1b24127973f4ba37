package space.lorleno.clusternode.ui

import space.lorleno.clusternode.data.BancResultat
import space.lorleno.clusternode.data.CatalogModel
import space.lorleno.clusternode.data.DownloadState
import space.lorleno.clusternode.node.EtatBanc
import space.lorleno.clusternode.profile.DeviceProfiler
import space.lorleno.clusternode.profile.ModelPrediction
import space.lorleno.clusternode.protocol.DeviceProfile

/** Faits que la décision et le rendu Capacité exploitent. */
internal data class FaitsCapacite(
    val profilage: Boolean,
    val etape: DeviceProfiler.Step?,
    val profil: DeviceProfile?,
    /** Modèle recommandé, ou null. */
    val recommande: CatalogModel?,
    val prediction: ModelPrediction.Prediction?,
    /** Chaque modèle du catalogue avec sa prédiction. */
    val catalogue: List<Pair<CatalogModel, ModelPrediction.Prediction>>,
    val telechargement: DownloadState?,
    /** Message quand aucun modèle n'est proposé. */
    val aucunModele: String?,
    val catalogueEnAttente: Boolean,
    val secondesChaleur: Double = 20.0,
    val dejaInstalle: Boolean = false,
    val dejaEnService: Boolean = false,
    val erreur: String? = null,
    val banc: EtatBanc = EtatBanc.Repos,
    val dernierBanc: BancResultat? = null,
    val installes: Set<String> = emptySet(),
)
