package space.lorleno.clusternode.chat

/** Veille du nœud (chargement + snapshot). internal (cf. [ChatEngine]). */
internal suspend fun ChatEngine.veillerNoeud() {
    controller.ui.collect { node ->
        val meilleur = _ui.value.meilleur
        val snap = node.snapshot
        // A missing snapshot or charging never flags low battery. 19% flags, 20% does not.
        _ui.value = _ui.value.copy(
            meilleurCharge = meilleur != null && node.loadedModel == meilleur.id,
            batterieFaible = snap != null && !snap.charging && snap.batteryPct < 20,
        )
    }
}
