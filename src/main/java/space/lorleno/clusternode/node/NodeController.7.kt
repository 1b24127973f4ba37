package space.lorleno.clusternode.node

import kotlinx.coroutines.flow.MutableStateFlow
import space.lorleno.clusternode.data.CatalogModel
import space.lorleno.clusternode.data.CatalogState
import space.lorleno.clusternode.data.ModelCatalogRepository
import space.lorleno.clusternode.data.ModelStore
import space.lorleno.clusternode.data.NodeSettings
import space.lorleno.clusternode.data.NodeSettingsRepository
import space.lorleno.clusternode.llama.LlamaEngine
import space.lorleno.clusternode.nats.NatsLink
import space.lorleno.clusternode.protocol.NodeState

class NodeController(
    private val settingsRepo: NodeSettingsRepository,
    private val modelStore: ModelStore,
    /** Catalogue configuré, absent si aucun n'est défini. */
    internal val modelCatalog: ModelCatalogRepository?,
    internal val link: NatsLink,
    private val engine: LlamaEngine,
    internal val rattrapage: RattrapageDebit,
) {

    internal var settings: NodeSettings? = null

    internal val _ui = MutableStateFlow(NodeUiState())

    /** Vrai tant qu'un rattrapage télécharge/charge : empêche d'en lancer deux à la fois. */
    @Volatile private var rattrapageEnCours = false

    /** Le nœud a trop ralenti : on passe au modèle suivant vers le bas du catalogue. */
    internal suspend fun appliquerRattrapage(verdict: VerdictRattrapage) {
        // The flag is cleared in the finally block, so every return below releases it.
        if (rattrapageEnCours) return
        // Without a catalogue the flag is never set, and nothing is logged.
        val catalogue = modelCatalog ?: return
        rattrapageEnCours = true
        try {
            val mesures = verdict.observations.joinToString(", ") { "%.1f".format(it) }
            log(
                NodeEvent.Level.WARN,
                "Modèle trop lent : ${verdict.modelId} mesuré à $mesures tok/s sur 3 réponses " +
                    "complètes, sous le plancher de ${"%.0f".format(verdict.plancher)} tok/s.",
                "model",
            )

            // On relit le catalogue avant d'y chercher un modèle plus petit.
            catalogue.load()
            // If load() leaves the state anything other than Ready, the target is null and the
            // IMPOSSIBLE branch runs.
            val catalog = (catalogue.state.value as? CatalogState.Ready)?.catalog
            val cible = catalog?.let { catalogue.suivantVersLeBas(it, verdict.modelId) }

            // This branch records no exclusion, and the current model stays loaded.
            if (cible == null) {
                _ui.value = _ui.value.copy(
                    rattrapage = EtatRattrapage(
                        fromModelId = verdict.modelId,
                        toModelId = null,
                        meilleurTokensSec = verdict.debitLePlusHaut,
                        plancher = verdict.plancher,
                        phase = EtatRattrapage.Phase.IMPOSSIBLE,
                        message = "Aucun modèle plus petit n’est disponible pour cet appareil.",
                    ),
                )
                log(
                    NodeEvent.Level.WARN,
                    "Aucun modèle plus petit que ${verdict.modelId} : le nœud garde celui-là " +
                        "et n’y revient plus.",
                    "model",
                )
                return
            }

            // On retient l'écart avant de quitter ce modèle.
            settingsRepo.ecarterModele(verdict.modelId)
            // This keeps the catalogue's in-memory set in step with the persisted exclusion. Both
            // stay in place even if the download or load below fails.
            catalogue.modelesEcartes = catalogue.modelesEcartes + verdict.modelId

            _ui.value = _ui.value.copy(
                rattrapage = EtatRattrapage(
                    fromModelId = verdict.modelId,
                    toModelId = cible.id,
                    meilleurTokensSec = verdict.debitLePlusHaut,
                    plancher = verdict.plancher,
                    phase = EtatRattrapage.Phase.TELECHARGEMENT,
                    message = "Passage à ${cible.name}.",
                ),
            )
            log(
                NodeEvent.Level.INFO,
                "Rattrapage : passage de ${verdict.modelId} à ${cible.id} (${cible.sizeGb}).",
                "model",
            )

            // Libérer de la place avant de télécharger.
            if (modelStore.find(cible.id) == null) {
                libererPlace(cible)
                val telecharge = modelStore.downloadModel(cible.id, cible.url, cible.sizeBytes)
                val erreur = telecharge.exceptionOrNull()
                // On failure the previous model is still the one loaded and selected.
                if (erreur != null) {
                    _ui.value = _ui.value.copy(
                        rattrapage = _ui.value.rattrapage?.copy(
                            phase = EtatRattrapage.Phase.IMPOSSIBLE,
                            message = erreur.message ?: "Téléchargement impossible.",
                        ),
                    )
                    log(
                        NodeEvent.Level.ERROR,
                        "Rattrapage interrompu : ${cible.id} n’a pas pu être téléchargé " +
                            "(${erreur.message}).",
                        "model",
                    )
                    return
                }
            }

            // selectModel only calibrates when loadModel returns true. This line runs either way.
            _ui.value = _ui.value.copy(
                rattrapage = _ui.value.rattrapage?.copy(phase = EtatRattrapage.Phase.CHARGEMENT),
            )
            // selectModel recalibre tout seul pour le nouveau modèle.
            selectModel(cible.id)

            _ui.value = _ui.value.copy(
                rattrapage = _ui.value.rattrapage?.copy(
                    phase = EtatRattrapage.Phase.FAIT,
                    message = "${cible.name} a remplacé ${verdict.modelId}.",
                ),
            )
        } finally {
            rattrapageEnCours = false
        }
    }

    /**
     * Libère la place d'un téléchargement avant qu'il ne commence, en supprimant des modèles
     * locaux — jamais le modèle chargé, le modèle sélectionné ni la cible.
     */
    private fun libererPlace(cible: CatalogModel) {
        if (cible.sizeBytes <= 0L) return // taille inconnue : le téléchargement dira
        // 200 MiB is 209,715,200 bytes of margin. A 4,000,000,000-byte target therefore needs
        // 4,209,715,200 bytes free before the download starts.
        val marge = 200L * 1024 * 1024
        val besoin = cible.sizeBytes + marge
        if (modelStore.freeSpaceBytes() >= besoin) return

        // setOfNotNull drops a missing loaded or selected id, so only real ids are protected.
        val proteges = setOfNotNull(engine.loadedModelId, settings?.selectedModelId, cible.id)
        val supprimables = modelStore.models.value
            .filter { it.id !in proteges }
            .sortedBy { it.file.lastModified() }
        for (modele in supprimables) {
            // Free space is checked again before each deletion, so deleting stops as soon as there
            // is enough room. The list can run out with space still short, and the download then
            // reports the failure.
            if (modelStore.freeSpaceBytes() >= besoin) return
            // A failed deletion is skipped silently, and the loop moves on to the next model.
            if (modelStore.delete(modele.id)) {
                log(
                    NodeEvent.Level.INFO,
                    "Place libérée : ${modele.id} supprimé (${modele.sizeMb} Mo) pour faire entrer " +
                        "${cible.id}.",
                    "model",
                )
            }
        }
    }

    /** Sélectionne un modèle du catalogue local puis calibre s'il a bien été chargé. */
    suspend fun selectModel(modelId: String) {
        settingsRepo.setSelectedModel(modelId)
        if (loadModel(modelId)) calibrateIfNeeded()
    }

    /** Force la calibration du modèle chargé. */
    suspend fun recalibrate() {
        calibrateIfNeeded(force = true)
    }

    suspend fun loadModel(modelId: String): Boolean {
        // Before settings are available, this returns false without logging anything.
        val settings = this.settings ?: return false
        // The refresh lets find() see a file that was just downloaded.
        modelStore.refresh()
        val model = modelStore.find(modelId)
        if (model == null) {
            log(NodeEvent.Level.ERROR, "Modèle introuvable : $modelId", "model")
            return false
        }
        setState(NodeState.LOADING)
        log(NodeEvent.Level.INFO, "Chargement de $modelId…", "model")
        val result = engine.loadModel(modelId, model.file.absolutePath, settings.contextSize, settings.gpuLayers)
        if (result.isFailure) {
            val error = result.exceptionOrNull()
            log(NodeEvent.Level.ERROR, "Échec du chargement de $modelId : ${error?.message}", "model")
            setState(NodeState.ERROR)
            notifyStateChange()
            return false
        }
        log(NodeEvent.Level.INFO, "$modelId chargé (contexte ${engine.contextSize()} tokens)", "model")
        // A pause set in the settings survives a model load.
        setState(if (settings.paused) NodeState.PAUSED else NodeState.IDLE)
        // The node registers only while the link is up.
        if (link.isConnected()) register()
        notifyStateChange()
        return true
    }
}
