package space.lorleno.clusternode.node

import android.content.Context
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import space.lorleno.clusternode.data.ModelStore
import space.lorleno.clusternode.data.NodeSettings
import space.lorleno.clusternode.data.NodeSettingsRepository
import space.lorleno.clusternode.data.Retrait
import space.lorleno.clusternode.llama.LlamaEngine
import space.lorleno.clusternode.nats.NatsLink
import space.lorleno.clusternode.protocol.ControlMessage
import space.lorleno.clusternode.protocol.DeviceProfile
import space.lorleno.clusternode.protocol.ModelDescriptor
import space.lorleno.clusternode.protocol.NodeCapability
import space.lorleno.clusternode.protocol.Protocol
import space.lorleno.clusternode.protocol.RegisterRequest
import space.lorleno.clusternode.protocol.RegisterResponse
import space.lorleno.clusternode.service.NodeService
import space.lorleno.clusternode.telemetry.TelemetryReader

class NodeController(
    private val context: Context,
    private val settingsRepo: NodeSettingsRepository,
    private val modelStore: ModelStore,
    private val telemetryReader: TelemetryReader,
    internal val link: NatsLink,
    private val engine: LlamaEngine,
    internal val _ui: MutableStateFlow<NodeUiState>,
) {
    @Volatile
    private var abortRequested = false

    @Volatile
    private var capability: NodeCapability? = null

    private var deviceProfile: DeviceProfile? = null

    @Volatile
    private var runningJob: Job? = null

    internal var scope: CoroutineScope? = null

    internal var settings: NodeSettings? = null

    private var nodeId: String = ""

    @Volatile
    private var popIntervalMs: Long = 0L

    /** Retire le nœud : mémorise le retrait, efface la clé si besoin, coupe tout et arrête le service. */
    private suspend fun retirer(retrait: Retrait) {
        // Retirement happens at most once: a second revocation, from a control order or a later
        // registration reply, returns here.
        if (settings?.retrait != null) return
        log(
            NodeEvent.Level.WARN,
            when (retrait) {
                Retrait.RETIRE -> "Appareil retiré de son parc : clé de nœud effacée, le nœud s’arrête"
                Retrait.INCONNU -> "Le coordinateur ne connaît pas cette clé de nœud : le nœud s’arrête"
            },
            "service",
        )
        // If settings is null this stays null, but the repository still records the retrait.
        settings = settings?.copy(retrait = retrait)
        settingsRepo.setRetrait(retrait)
        // The token is cleared only for retrait kinds that require it.
        if (retrait.effaceLaCle) {
            settingsRepo.setNatsToken("")
        }
        // The flag is set before cancelling, so the running job sees an abort and not an ordinary
        // failure.
        abortRequested = true
        runningJob?.cancel()
        link.disconnect()
        _ui.value = _ui.value.copy(registered = false)
        engine.unloadModel()
        // A failure to stop the service must not undo the retirement already saved.
        runCatching {
            NodeService.stop(context)
        }
    }

    /**
     * Without settings there is nothing to announce, so registration is skipped silently.
     */
    private suspend fun register() {
        val s = settings ?: return
        modelStore.refresh()
        val models = modelStore.models.value
            // Le meilleur modèle n’est pas annoncé au coordinateur
            .filter { it.id != s.meilleurModelId }
            .map { ModelDescriptor(it.id, it.sizeMb, s.contextSize) }
        val resp = link.request(
            "cluster.v1.register",
            Protocol.json.encodeToString(
                RegisterRequest.serializer(),
                RegisterRequest(
                    nodeId = nodeId,
                    nodeName = s.nodeName,
                    os = telemetryReader.osDescription(),
                    soc = telemetryReader.socName(),
                    cores = telemetryReader.cpuCores(),
                    ramMb = telemetryReader.read().ramTotalMb,
                    appVersion = "1.18.0",
                    backends = engine.backends,
                    models = models,
                    contextSize = s.contextSize,
                    ownerId = s.ownerId.takeIf { it.isNotBlank() },
                    capability = capability,
                    device = deviceProfile,
                    capabilities = capabilities(),
                    nodeKey = Protocol.nodeKeyOf(s.natsToken),
                ),
            ),
            Duration.ofSeconds(10),
        )
        // No reply within 10 seconds counts as not registered; the caller may retry.
        if (resp == null) {
            log(NodeEvent.Level.WARN, "Enregistrement sans réponse du coordinateur", "nats")
            _ui.value = _ui.value.copy(registered = false)
            return
        }
        // An unreadable reply is logged but leaves the registered state unchanged.
        val regResp = runCatching {
            Protocol.json.decodeFromString(RegisterResponse.serializer(), resp)
        }.onFailure {
            log(NodeEvent.Level.ERROR, "Réponse d’enregistrement illisible : ${it.message}", "nats")
        }.getOrNull() ?: return
        // Revocation is checked first, so it wins even when the reply also says ok.
        when {
            // Appareil retiré du parc : le nœud s’arrête
            regResp.revoked -> retirer(Retrait.RETIRE)
            regResp.ok -> {
                popIntervalMs = regResp.popIntervalMs
                _ui.value = _ui.value.copy(registered = true, lastError = null)
                log(
                    NodeEvent.Level.INFO,
                    "Enregistré auprès du coordinateur " +
                        "(pop toutes les ${popIntervalMs}\u202fms)",
                    "nats",
                )
                notifyStateChange()
            }
            else -> {
                log(NodeEvent.Level.ERROR, "Enregistrement refusé : ${regResp.error}", "nats")
                _ui.value = _ui.value.copy(registered = false, lastError = regResp.error)
                // Only this error pauses the node; other refusals leave it running.
                if (regResp.error == "protocol_unsupported") {
                    // Protocole non pris en charge : le nœud se met en pause
                    settingsRepo.setPaused(true)
                }
            }
        }
    }

    private fun subscribeControl() {
        link.subscribe(Protocol.controlSubject(nodeId)) { payload ->
            val msg = runCatching {
                Protocol.json.decodeFromString(ControlMessage.serializer(), payload)
            }.getOrNull() ?: return@subscribe
            // Each order runs in its own coroutine so the subscription callback never suspends;
            // with no scope the order is lost.
            scope?.launch { handleControl(msg) }
        }
    }

    private suspend fun handleControl(msg: ControlMessage) {
        log(NodeEvent.Level.INFO, "Ordre reçu : ${msg.action}", "nats")
        when (msg.action) {
            "ping" -> publishTelemetry()
            "pause" -> setPaused(true)
            "resume" -> setPaused(false)
            "revoked" -> retirer(Retrait.RETIRE)
            "abort" -> {
                // Un ordre sans job vise le job en cours ; un ordre pour un
                // autre job est ignoré
                if (msg.jobId == null || msg.jobId == _ui.value.currentJobId) {
                    // The flag is set before cancelAndJoin, and the reference is cleared only
                    // after the job has finished.
                    abortRequested = true
                    runningJob?.cancelAndJoin()
                    runningJob = null
                }
            }
            "reload_model" -> {
                // `model` optionnel : sans lui, on recharge le modèle déjà choisi
                msg.model?.let { settingsRepo.setSelectedModel(it) }
                loadSelectedModel()
            }
            else -> log(NodeEvent.Level.WARN, "Ordre inconnu : ${msg.action}", "nats")
        }
    }

}
