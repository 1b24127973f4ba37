package space.lorleno.clusternode.node

import java.time.Duration
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import space.lorleno.clusternode.data.CatalogModel
import space.lorleno.clusternode.data.CatalogState
import space.lorleno.clusternode.data.Retrait
import space.lorleno.clusternode.profile.TranscriberChoice
import space.lorleno.clusternode.protocol.NodeState
import space.lorleno.clusternode.protocol.PopReason
import space.lorleno.clusternode.protocol.PopRequest
import space.lorleno.clusternode.protocol.PopResponse
import space.lorleno.clusternode.protocol.Protocol
import space.lorleno.clusternode.protocol.StateReject
import space.lorleno.clusternode.telemetry.DeviceSnapshot
import space.lorleno.clusternode.telemetry.TelemetryReader

// Excerpt of NodeController: the part that polls the coordinator for work, builds the
// pop request, handles the reply, and manages the image projector of the loaded model.
// Members used here but declared in other parts:
//   suspend fun retirer(retrait: Retrait)
//   suspend fun loadSelectedModel()
//   private fun buildTelemetry(snapshot: DeviceSnapshot): Telemetry
//   private fun selfVeto(snapshot: DeviceSnapshot): String?
//   suspend fun runJob(job: space.lorleno.clusternode.protocol.Job)
//   private fun currentState(): NodeState
//   fun log(level: NodeEvent.Level, message: String, tag: String)
//   fun notifyStateChange()
// Properties used here but declared in other parts:
//   scope: CoroutineScope?, settings: NodeSettings?, modelStore: ModelStore,
//   modelCatalog: ModelCatalogRepository?, link: NatsLink, engine: LlamaEngine,
//   media: MediaModelStore, transcriber: TranscriptionEngine, _ui: MutableStateFlow<NodeUiState>,
//   deviceProfile: DeviceProfile?, lastLoggedPopReason: String?, lastReject: StateReject?,
//   runningJob: Job?, nodeId: String, popIntervalMs: Long, dernierEssaiChargement: Long
class NodeController(
    private val telemetryReader: TelemetryReader,
) {

    // --- Boucle de pop ---

    private suspend fun popLoop() {
        val scope = scope ?: return
        while (scope.isActive) {
            // A short 500 ms wait instead of popIntervalMs, so polling resumes soon after the
            // running job ends.
            if (currentState() == NodeState.BUSY || runningJob?.isActive == true) {
                delay(500)
                continue
            }
            if (!link.isConnected || !_ui.value.registered) {
                delay(popIntervalMs)
                continue
            }
            // Load attempts are throttled to one per 30 s. The timestamp is set before loading, so
            // a load that fails or runs long is not retried on every cycle.
            if (engine.loadedModelId == null && engine.isNativeAvailable() &&
                System.currentTimeMillis() - dernierEssaiChargement > 30_000
            ) {
                dernierEssaiChargement = System.currentTimeMillis()
                loadSelectedModel()
            }

            val snapshot = telemetryReader.read()
            val veto = selfVeto(snapshot)
            // The snapshot and veto are published to the UI even when the veto stops this cycle.
            _ui.value = _ui.value.copy(snapshot = snapshot, veto = veto)
            if (veto != null) {
                delay(popIntervalMs)
                continue
            }

            val retryMs = pop(snapshot)
            // A null return falls back to popIntervalMs. A returned 0 after a job starts the next
            // pop at once.
            delay(retryMs ?: popIntervalMs)
        }
    }

    /** Un cycle de pop. Retourne le délai suggéré avant le prochain cycle. */
    private suspend fun pop(snapshot: DeviceSnapshot): Long? {
        val request = PopRequest(
            nodeId = nodeId,
            telemetry = buildTelemetry(snapshot),
            installedModels = modelStore.models.value.map { it.id },
            capabilities = capabilities(),
            nodeKey = settings?.natsToken?.let { Protocol.nodeKeyOf(it) },
        )
        val reply = link.request(
            "cluster.v1.pop",
            Protocol.json.encodeToString(PopRequest.serializer(), request),
            Duration.ofSeconds(10)
        ) ?: return null // coordinateur injoignable — retry dans popIntervalMs

        // Any decode failure is only logged, and the pop is retried after the default interval.
        val response = try {
            Protocol.json.decodeFromString(PopResponse.serializer(), reply)
        } catch (t: Throwable) {
            log(NodeEvent.Level.WARN, "Réponse de pop illisible : ${t.message}", "job")
            return null
        }

        // A revoked node retires and sends no further work request from this cycle.
        if (response.revoked) {
            retirer(Retrait.RETIRE)
            return null
        }

        val job = response.job
        if (job == null) {
            // The log only fires when the reason changes. A null reason counts as a value, so a
            // switch between null and a code is logged.
            if (response.reason != lastLoggedPopReason) {
                lastLoggedPopReason = response.reason
                log(
                    NodeEvent.Level.DEBUG,
                    "Pop refusé par le coordinateur : ${response.reason ?: "sans raison"}",
                    "job"
                )
            }
            // The previous reject is captured before it is overwritten, so the notification below
            // can compare reasons.
            val previous = lastReject
            _ui.value = _ui.value.copy(lastPopReason = response.reason)
            response.reason?.let { code ->
                lastReject = StateReject(
                    at = System.currentTimeMillis(),
                    reason = code,
                    readable = PopReason.humanReadable(code)
                )
                // Notification uniquement lorsque la raison change : un rejet
                // persistant est rejoué à chaque cycle, inutile de notifier
                // à répétition.
                if (previous?.reason != code) notifyStateChange()
            }
            // The coordinator may omit retryAfterMs. A null then means the default interval.
            return response.retryAfterMs
        }
        // Clearing this lets the next rejection be logged even if it repeats the reason seen
        // before this job.
        lastLoggedPopReason = null
        _ui.value = _ui.value.copy(lastPopReason = null)

        runJob(job)
        return 0L
    }

    /**
     * Capacités annoncées au coordinateur : `vision` si le moteur natif est
     * disponible et que le modèle chargé (ou, à défaut, sélectionné) a son
     * projecteur ; `transcription` si le moteur de transcription est disponible
     * et qu'au moins un transcripteur est installé.
     */
    fun capabilities(): List<String> = buildList {
        // With nothing loaded yet, the selected model decides whether vision is announced.
        val modelId = engine.loadedModelId ?: settings?.selectedModelId
        if (engine.isNativeAvailable() && modelId != null && media.hasProjector(modelId)) {
            add("vision")
        }
        if (transcriber.isNativeAvailable() && media.inventory.value.transcribers.isNotEmpty()) {
            add("transcription")
        }
    }

    /**
     * Ordre de préférence des transcripteurs : celui retenu par [TranscriberChoice]
     * selon le profil du terminal en premier, puis les autres candidats en repli,
     * dans leur ordre d'origine.
     */
    fun transcriberPreference(): List<CatalogModel> {
        val catalog = (modelCatalog?.state?.value as? CatalogState.Ready)?.catalog
        val candidats = media.transcriberCandidates(catalog)
        val choisi = TranscriberChoice.choose(deviceProfile, candidats)
        // The chosen model is removed from the fallbacks by id, so it appears only once. If the
        // choice is null, the candidates are returned in their original order.
        return (listOfNotNull(choisi) + candidats.filter { it.id != choisi?.id })
    }

    /**
     * S'assure que le projecteur d'images du modèle est chargé. Sans effet s'il
     * est déjà en place. Échoue si le modèle n'a pas de projecteur ou s'il n'est
     * pas le modèle actuellement chargé.
     */
    suspend fun ensureProjector(modelId: String): Result<Unit> {
        if (!media.hasProjector(modelId)) {
            return Result.failure(IllegalStateException("vision_unavailable"))
        }
        // A projector can only be attached to the model currently loaded in the engine.
        if (engine.loadedModelId != modelId) {
            return Result.failure(IllegalStateException("load_failed"))
        }
        val chemin = media.projectorFile(modelId).absolutePath
        // The absolute path is compared, so a projector that is already loaded is not loaded
        // again.
        if (engine.loadedProjectorPath == chemin) return Result.success(Unit)

        log(NodeEvent.Level.INFO, "Chargement du projecteur d’images de $modelId…", "model")
        val resultat = engine.loadProjector(chemin)
        resultat
            .onSuccess {
                log(
                    NodeEvent.Level.INFO,
                    "Projecteur d’images prêt en ${engine.lastProjectorLoadMs} ms",
                    "model"
                )
            }
            .onFailure { erreur ->
                log(NodeEvent.Level.ERROR, "Projecteur d’images : ${erreur.message}", "model")
            }
        return resultat
    }

}
