package space.lorleno.clusternode.chat

import kotlinx.coroutines.flow.combine

/** Veille des réglages (modèle choisi + recommandation). internal
 *  (cf. [ChatEngine]). */
internal suspend fun ChatEngine.veillerModeles() {
    // This reruns when either settings or local models change, so dejaLocal updates once a
    // download lands.
    combine(settingsRepo.getSettings(), modelStore.getModels()) { s, locaux ->
        val id = s.meilleurModelId?.takeIf { it.isNotBlank() }
        // A null or blank id means no recommendation, and a blank name falls back to the id.
        val meilleur = id?.let {
            ModeleMeilleur(
                id = it,
                nom = s.meilleurModelNom.ifBlank { it },
                octets = s.meilleurModelOctets,
                url = s.meilleurModelUrl,
                dejaLocal = locaux.any { l -> l.id == it },
            )
        }
        // meilleurCharge is also set in veillerNoeud, so whichever flow emits last stays correct.
        s.selectedModelId to meilleur
    }.collect { (choisi, meilleur) ->
        _ui.value = _ui.value.copy(
            selectedModelId = choisi,
            meilleur = meilleur,
            meilleurCharge = meilleur != null && controller.ui.value.loadedModel == meilleur.id,
        )
    }
}
