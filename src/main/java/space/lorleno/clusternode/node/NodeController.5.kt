package space.lorleno.clusternode.node

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import space.lorleno.clusternode.BuildConfig
import space.lorleno.clusternode.data.CatalogState
import space.lorleno.clusternode.data.ModelCatalogRepository
import space.lorleno.clusternode.data.ModelStore
import space.lorleno.clusternode.data.NodeSettings
import space.lorleno.clusternode.data.NodeSettingsRepository
import space.lorleno.clusternode.llama.LlamaEngine
import space.lorleno.clusternode.nats.NatsLink
import space.lorleno.clusternode.profile.DeviceProfiler
import space.lorleno.clusternode.protocol.DeviceProfile
import space.lorleno.clusternode.protocol.NodeStateReport
import space.lorleno.clusternode.protocol.Protocol

class NodeController(
    appContext: Context,
    externalScope: CoroutineScope,
    // repo de catalogue à jour, injecté optionnellement
    internal val modelCatalog: ModelCatalogRepository? = null,
) {
    @Volatile
    private var dernierEssaiChargement = 0L
    private var deviceProfile: DeviceProfile? = null
    private var profiling = false
    private var settings: NodeSettings? = null

    private val settingsRepo = NodeSettingsRepository(appContext)
    private val modelStore = ModelStore(appContext)

    private val link = NatsLink(
        clientVersion = BuildConfig.VERSION_NAME,
        capabilities = listOf("llama.cpp"),
    )

    private val engine = LlamaEngine(appContext, link.logs)
    private val profiler = DeviceProfiler(appContext)

    private val _ui = MutableStateFlow(NodeUiState())

    val state: StateFlow<NodeStateReport> = combine(link.state, engine.state) { link, engine ->
        NodeStateReport(
            status = link.status,
            serverUrl = link.serverUrl,
            statusMessage = link.statusMessage,
            modelId = engine.modelId,
            runtimeVersion = engine.runtimeVersion,
            draining = engine.draining,
            ramUsedMB = memoryInfo().availableMb?.let { (totalMemMB - it).coerceAtLeast(0) },
            activeRequests = engine.activeRequests,
            lastError = engine.lastError,
            ecarts = engine.ecarts,
            contextLength = engine.contextLength,
            gpuLayers = engine.gpuLayers,
            flashAttention = engine.flashAttention,
            spillEvents = engine.spillEvents,
            allocationSkips = engine.allocationSkips,
            refusedRequests = engine.refusedRequests,
            gpuActive = engine.gpuActive,
        )
    }.stateIn(externalScope, SharingStarted.Eagerly, NodeStateReport())

    /** s'assure qu'un modèle sélectionné et installé est chargé ; sinon le choisit localement */
    private suspend fun loadSelectedModel() {
        val settings = settings ?: return
        modelStore.refresh()
        val models = modelStore.models.value
        if (models.isEmpty()) return

        // A saved selection is only used while that model is still installed; otherwise a fallback
        // is chosen and persisted as the new selection.
        val modelId = settings.selectedModelId?.takeIf { id -> models.any { it.id == id } }
            ?: choisirParmiInstalles(models.map { it.id }, settings.modelesEcartes)?.also {
                settingsRepo.setSelectedModel(it)
            }
            ?: return

        // An already-loaded model is not reloaded, but calibration is still checked.
        if (engine.loadedModelId == modelId) {
            calibrateIfNeeded()
            return
        }
        // The attempt time is recorded before loading, so it is set even when the load fails.
        dernierEssaiChargement = System.currentTimeMillis()
        if (!loadModel(modelId)) return
        calibrateIfNeeded()
    }

    /** Meilleur modèle déjà installé selon le catalogue ; se replie sur le premier installé */
    private fun choisirParmiInstalles(installes: List<String>, ecartes: Set<String>): String? {
        // Discarded models are skipped unless every installed model is discarded, in which case
        // all installed models are candidates again; e.g. installed {a, b} with {a, b} discarded
        // still picks from {a, b}.
        val restants = installes.filter { it !in ecartes }.ifEmpty { installes }
        // With no catalog, a catalog that isn't Ready, or no catalog entry for the candidates, the
        // first remaining installed model is chosen.
        val models = (modelCatalog?.state?.value as? CatalogState.Ready)?.catalog?.models
            ?.filter { it.id in restants } ?: return restants.firstOrNull()
        if (models.isEmpty()) return restants.firstOrNull()
        // With scores 90, 88 and 80, only the 90 and 88 models qualify, and the smaller of those
        // two wins.
        val meilleurScore = models.maxOf { it.scoreQualite }
        // parmi les modèles à au plus 3 points du meilleur score, le plus léger
        return models
            .filter { meilleurScore - it.scoreQualite <= 3 }
            .minByOrNull { it.sizeBytes }?.id
    }

    /** Lance le profilage léger de l'appareil (n'utilise aucun modèle téléchargé). */
    suspend fun runProfiling(
        force: Boolean = false,
        sustainSeconds: Double = 20.0,
    ): Result<DeviceProfile> {
        // profilage déjà en cours : ne pas lancer deux mesures simultanées
        if (profiling) {
            return Result.failure(IllegalStateException("profilage déjà en cours"))
        }
        val precedent = deviceProfile
        // un profil existant n'est recalculé que si l'appareil a changé, si la mesure demandée est plus longue que celle enregistrée, ou si force
        val tenuePlusLongue = precedent?.sustainSeconds?.let { sustainSeconds > it + 1.0 } ?: false
        if (!force && !tenuePlusLongue && precedent != null &&
            precedent.fingerprint == profiler.fingerprint()) {
            return Result.success(precedent)
        }
        profiling = true
        _ui.value = _ui.value.copy(
            profilageEnCours = true,
            profilageEtape = null,
        )
        log(NodeEvent.Level.INFO,
            "Profilage de l\u2019appareil : six mesures, aucun mod\u00e8le t\u00e9l\u00e9charg\u00e9.",
            "llama")
        notifyStateChange()
        val resultat = runCatching {
            profiler.profile(
                sustainSeconds = sustainSeconds,
                onProgress = { etape ->
                    _ui.value = _ui.value.copy(profilageEtape = etape)
                },
            )
        }
        // The flag is cleared only after runCatching returns, so a failed measurement also
        // re-enables profiling.
        profiling = false
        _ui.value = _ui.value.copy(
            profilageEnCours = false,
            profilageEtape = null,
        )
        if (resultat.isSuccess) {
            val nouveau = resultat.getOrThrow()
            // la calibration ETA précédente survit à un rafraîchissement du profil matériel
            val profil = nouveau.copy(etaDecode = precedent?.etaDecode ?: nouveau.etaDecode,
                etaPrefill = precedent?.etaPrefill ?: nouveau.etaPrefill,
                calibratedOn = precedent?.calibratedOn ?: nouveau.calibratedOn)
            saveProfile(profil)
            log(
                NodeEvent.Level.INFO,
                "Profilage terminé en ${profil.durationMs / 1000} s : " +
                    "${profil.memBandwidthGBs?.let { "%.1f Go/s".format(it) } ?: "bande passante —"}, " +
                    "${profil.computeGFLOPS?.let { "%.0f GFLOPS".format(it) } ?: "calcul —"}, " +
                    "${profil.usableMemMB?.let { "$it\u202fMo allouables" } ?: "mémoire —"}, " +
                    "tenue ${profil.sustainRatio?.let { "%.0f %%".format(it * 100) } ?: "—"}",
                "llama",
            )
            // Registration is only repeated while the link is connected.
            if (link.isConnected) register()
        }
        resultat.onFailure {
            log(NodeEvent.Level.WARN, "Profilage impossible : ${it.message}", "llama")
        }
        return resultat
    }

    private suspend fun saveProfile(profile: DeviceProfile) {
        // The profile is stored in memory, passed to the catalog and the UI, and then persisted as
        // JSON in settings.
        deviceProfile = profile
        modelCatalog?.setDeviceProfile(profile)
        _ui.value = _ui.value.copy(deviceProfile = profile)
        settingsRepo.setDeviceProfile(Protocol.json.encodeToString(DeviceProfile.serializer(), profile))
    }
}
