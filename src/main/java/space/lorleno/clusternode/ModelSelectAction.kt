package space.lorleno.clusternode

import androidx.compose.runtime.State

import space.lorleno.clusternode.data.ModelCatalog
import space.lorleno.clusternode.node.BancModeles
import space.lorleno.clusternode.node.EvaluateurQualite

/**
 * Receives read-only State holders, so handleModelSelect gets modeAuto, mesureOuverte and
 * modeleActif without write access.
 */
internal class ModelSelectAction(
    private val qualite: EvaluateurQualite,
    private val app: ClusterNodeApp,
    private val modeAuto: State<Boolean>,
    private val mesureOuverte: State<Boolean>,
    private val modeleActif: State<String?>,
    private val catalog: ModelCatalog,
) : () -> Unit {
    override fun invoke() = handleModelSelect(
        qualite, app, modeAuto, mesureOuverte, modeleActif, catalog
    )
}

/**
 * En mode automatique, le banc d'essai choisit le modèle parmi les candidats du catalogue ;
 * sinon, le modèle actif est évalué, avec la quantification que le catalogue lui donne.
 */
internal fun handleModelSelect(
    qualite: EvaluateurQualite,
    app: ClusterNodeApp,
    modeAuto: State<Boolean>,
    mesureOuverte: State<Boolean>,
    modeleActif: State<String?>,
    catalog: ModelCatalog,
) {
    if (modeAuto.value) {
        app.banc.demarrer(app.transferScope, BancModeles.candidats(catalog.models.map { it to app.modelCatalog.prediction(it) }))
        return
    }
    val modele = modeleActif.value
    qualite.lancer(app.transferScope, modele, catalog.models.firstOrNull { it.id == modele }?.quant.orEmpty())
}
