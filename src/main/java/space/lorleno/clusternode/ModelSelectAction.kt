package space.lorleno.clusternode

import androidx.compose.runtime.State

import space.lorleno.clusternode.data.ModelCatalog
import space.lorleno.clusternode.node.EvaluateurQualite

/**
 * Receives read-only State holders, so handleModelSelect gets modeAuto, mesureOuverte and
 * modeleActif without write access.
 */
private class ModelSelectAction(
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
