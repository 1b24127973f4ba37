/*
 * Runs a phone as a cluster worker node: start() reads settings, the device profile and the
 * calibration, initialises the inference engine and launches long-lived loops in one supervisor
 * scope, while stop() cancels the running job, disconnects, unloads the model and cancels that
 * scope. The connection, telemetry, pop, state, log-shipping and watcher loops coordinate through
 * shared mutable fields (settings, runningJob, abortRequested, the counters, the _ui flow). A
 * successful pop hands a job to runJob, which executes it shielded from cancellation so an abort
 * still publishes an outcome. Model choice, calibration and the slow-model fallback (rattrapage)
 * update the capability and profile sent on each re-registration.
 */
package space.lorleno.clusternode.node

import android.content.Context
import android.util.Log
import java.io.File
import java.io.IOException
import java.time.Duration
import kotlin.coroutines.cancellation.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import space.lorleno.clusternode.BuildConfig
import space.lorleno.clusternode.audio.TranscriptionEngine
import space.lorleno.clusternode.audio.Wav
import space.lorleno.clusternode.data.CatalogModel
import space.lorleno.clusternode.data.CatalogState
import space.lorleno.clusternode.data.MediaModelStore
import space.lorleno.clusternode.data.ModelCatalogRepository
import space.lorleno.clusternode.data.ModelStore
import space.lorleno.clusternode.data.NodeSettings
import space.lorleno.clusternode.data.NodeSettingsRepository
import space.lorleno.clusternode.data.Retrait
import space.lorleno.clusternode.data.Temoin
import space.lorleno.clusternode.enroll.NodeKeyStatusApi
import space.lorleno.clusternode.llama.LlamaEngine
import space.lorleno.clusternode.media.ImagePrep
import space.lorleno.clusternode.nats.LinkState
import space.lorleno.clusternode.nats.NatsLink
import space.lorleno.clusternode.profile.DeviceProfiler
import space.lorleno.clusternode.profile.ModelPrediction
import space.lorleno.clusternode.profile.TranscriberChoice
import space.lorleno.clusternode.protocol.ControlMessage
import space.lorleno.clusternode.protocol.DeviceProfile
import space.lorleno.clusternode.protocol.Job as ProtocolJob
import space.lorleno.clusternode.protocol.JobResult
import space.lorleno.clusternode.protocol.LogBatch
import space.lorleno.clusternode.protocol.LogLine
import space.lorleno.clusternode.protocol.ModelDescriptor
import space.lorleno.clusternode.protocol.NodeCapability
import space.lorleno.clusternode.protocol.NodeState
import space.lorleno.clusternode.protocol.NodeStateReport
import space.lorleno.clusternode.protocol.PopReason
import space.lorleno.clusternode.protocol.PopRequest
import space.lorleno.clusternode.protocol.PopResponse
import space.lorleno.clusternode.protocol.Progress
import space.lorleno.clusternode.protocol.Protocol
import space.lorleno.clusternode.protocol.RegisterRequest
import space.lorleno.clusternode.protocol.RegisterResponse
import space.lorleno.clusternode.protocol.StateCurrentJob
import space.lorleno.clusternode.protocol.StateLastJob
import space.lorleno.clusternode.protocol.StateReject
import space.lorleno.clusternode.protocol.Telemetry
import space.lorleno.clusternode.protocol.Timings
import space.lorleno.clusternode.protocol.Usage
import space.lorleno.clusternode.service.NodeService
import space.lorleno.clusternode.telemetry.DeviceSnapshot
import space.lorleno.clusternode.telemetry.TelemetryReader

/**
 * Android log tag used by log() for every journal line.
 */
private const val TAG = "NodeController"

/**
 * Hard ceiling in °C: selfVeto caps the user's max battery temperature to it, and noteTransitions
 * logs at WARN above it.
 */
private const val BATTERY_TEMP_LIMIT_C = 42.0
/**
 * Period of telemetryLoop, between the end of one publishTelemetry() and the start of the next.
 */
private const val TELEMETRY_INTERVAL_MS = 10_000L
/**
 * After a notifyStateChange wakes stateLoop, it waits this long so that a burst of changes yields
 * a single published report.
 */
private const val STATE_DEBOUNCE_MS = 400L
private const val STATE_INTERVAL_MS = 60_000L
/**
 * popLoop retries loadSelectedModel() at most once per 30 s while no model is loaded;
 * dernierEssaiChargement holds the last attempt time.
 */
private const val RECHARGE_MIN_INTERVAL_MS = 30_000L
/**
 * Thresholds of the member flush(): publish once 240 characters are buffered or 150 ms have passed
 * since the last publish.
 */
private const val PROGRESS_FLUSH_CHARS = 240
private const val PROGRESS_FLUSH_MS = 150L
/**
 * logShipperLoop ships when 50 lines are pending, or when 5 s have passed with lines pending, in
 * batches of at most 200.
 */
private const val LOG_FLUSH_LINES = 50
private const val LOG_FLUSH_MS = 5_000L
private const val LOG_BATCH_MAX = 200

/**
 * Contrôleur du nœud : état partagé et séquence de démarrage.
 */
class NodeController(
    private val context: Context,
    private val settingsRepo: NodeSettingsRepository,
    val modelStore: ModelStore,
    internal val modelCatalog: ModelCatalogRepository? = null,
) {
    private val telemetryReader = TelemetryReader(context)
    internal val link = NatsLink()
    private val keyStatus = NodeKeyStatusApi()
    val engine = LlamaEngine()
    val media = MediaModelStore(context, modelStore)
    val transcriber = TranscriptionEngine()
    /**
     * Scratch space for job inputs under the app's private files; purgeAll() in start() removes
     * whatever a previous run left.
     */
    private val mediaFetcher = MediaFetcher(File(context.filesDir, "job-media"))
    private val stateBuilder = NodeStateBuilder(context, telemetryReader)
    private val calibrator = Calibrator(settingsRepo)
    /**
     * Slow-model detector seeded with the assistant usage floor in tok/s; noterDebitObserve feeds
     * it finished generations.
     */
    internal val rattrapage = RattrapageDebit(ModelPrediction.Usage.ASSISTANT.floorTokPerSec)
    private val profiler = DeviceProfiler(context)

    /**
     * Internal so other node code can update it; every write uses copy() on the current value, so
     * fields not mentioned are kept.
     */
    internal val _ui = MutableStateFlow(NodeUiState())
    val ui = _ui.asStateFlow()
    val journal = NodeJournal()
    val events = journal.events

    /**
     * Last report built by publishState, kept even while offline so the screen can show it.
     */
    private val _state = MutableStateFlow<NodeStateReport?>(null)
    val state = _state.asStateFlow()

    /**
     * Conflated: any number of notifyStateChange calls before stateLoop wakes collapse into one
     * pending wake-up, and trySend never suspends the caller.
     */
    internal val stateTrigger = Channel<Unit>(Channel.CONFLATED)

    /** Pour les logs de transition de télémétrie (pas de spam à chaque émission). */
    private var lastLoggedLink: LinkState? = null
    /**
     * The lastLogged* fields start null so the first telemetry cycle logs the current value once;
     * afterwards only changes are logged.
     */
    private var lastLoggedCharging: Boolean? = null
    private var lastLoggedThermal: Int? = null
    private var lastLoggedBatteryTemp: Int? = null
    private var lastLoggedVeto: String? = null
    private var lastLoggedPopReason: String? = null
    /**
     * Last refusal reason from the coordinator, put into each state report until another reason
     * replaces it.
     */
    @Volatile private var lastReject: StateReject? = null
    /**
     * Measured throughput tier from the last calibration, sent with register() and state reports;
     * null until one exists.
     */
    @Volatile private var capability: NodeCapability? = null
    var deviceProfile: DeviceProfile? = null
        private set
    /**
     * Guard for runProfiling so that two profiling runs never overlap.
     */
    private var profiling = false
    /**
     * Set by runJob for the duration of one job; stop, pause, « Prêter » off and abort orders
     * cancel and join it.
     */
    @Volatile
    private var runningJob: Job? = null
    /**
     * True while a foreground chat holds the engine; selfVeto then refuses new cluster work.
     */
    @Volatile
    private var localChatActive = false

    /** Vrai tant qu'un rattrapage télécharge/charge : empêche d'en lancer deux à la fois. */
    @Volatile
    private var rattrapageEnCours = false

    // ── Compteurs ─────────────────────────────────────────────────
    @Volatile
    private var runtimeCounters = RuntimeCounters()
    /**
     * Replaced wholesale with copy() on each change, so readers always see one consistent
     * snapshot.
     */
    @Volatile
    private var jobCounters = JobCounters()
    /** Garde pour ne lancer qu’UNE calibration à la fois. */
    @Volatile private var calibrating = false
    /**
     * Demande d'interruption coopérative du job en cours, levée quand le
     * téléphone n'est plus prêté ou que le nœud est mis en pause.
     */
    @Volatile private var abortRequested = false

    /**
     * Non-null between start() and stop(); loops use it both as their launch scope and as their
     * isActive condition.
     */
    internal var scope: CoroutineScope? = null
    /**
     * Empty until start() assigns it; publishState does nothing while it is blank.
     */
    private var nodeId: String = ""

    /**
     * In-memory copy of the stored settings, read by every loop; retirer() also edits it directly
     * so loops see the change at once.
     */
    internal var settings: NodeSettings? = null

    /** Intervalle de pop actuel, 3 s au démarrage. */
    @Volatile private var popIntervalMs: Long = 3_000

    /**
     * Epoch ms of the last model load attempt, set by loadSelectedModel and popLoop to throttle
     * automatic reloads.
     */
    @Volatile private var dernierEssaiChargement = 0L

    /**
     * Must run before any other method that needs settings or scope; the loops are only launched
     * at the end, after identity, profile, calibration and engine are ready.
     */
    suspend fun start(parentScope: CoroutineScope) {
        // A second call while running is ignored.
        if (scope != null) return
        // The SupervisorJob replaces the parent's Job in this context, so a failure in one loop
        // does not cancel the others; stop() ends them all by cancelling this job.
        val s = CoroutineScope(parentScope.coroutineContext + SupervisorJob())
        scope = s
        // The node id must exist before anything is logged with it or published.
        nodeId = settingsRepo.ensureNodeId()
        // Only the first emission is read here; later changes arrive through the settings watcher.
        settings = settingsRepo.settings.first().also {
            modelCatalog?.contextSize = it.contextSize
            modelCatalog?.modelesEcartes = it.modelesEcartes
        }
        modelStore.refresh()
        media.refresh()

        // Médias-travail d'un run précédent : purgés au démarrage.
        mediaFetcher.purgeAll()

        // Compteurs de session.
        val now = System.currentTimeMillis()
        // Persisted start counter, reported with the session start time in the runtime counters.
        val starts = settingsRepo.incrementServiceStarts().toInt()
        runtimeCounters = RuntimeCounters(serviceStartedAt = now, serviceStartCount = starts)

        // Journal : identité + télémétrie, avant qu'un serveur soit trouvé.
        log(NodeEvent.Level.INFO, "Nœud $nodeId démarré", "service")
        // Signals this device cannot read are named once in the journal instead of being published
        // with made-up values.
        val absents = telemetryReader.unavailableSignals()
        log(
            if (absents.isEmpty()) NodeEvent.Level.INFO else NodeEvent.Level.WARN,
            if (absents.isEmpty()) "Tous les signaux de télémétrie sont lisibles sur cet appareil"
            else "Signaux indisponibles sur cet appareil : " +
                absents.joinToString(", ") +
                ". Ils ne seront pas publiés — pas de valeur inventée à la place.",
            "telemetry",
        )

        // Profil matériel mesuré, s'il existe.
        deviceProfile = loadProfile()
        // A stored profile is pushed to the catalog and the UI before any loop starts, so model
        // choice can use it from the first pass.
        deviceProfile?.let { p ->
            modelCatalog?.setDeviceProfile(p)
            _ui.value = _ui.value.copy(deviceProfile = p)
            val bw = p.memBandwidthGBs?.let { "%.1f Go/s".format(it) } ?: "bande passante non mesurée"
            val gf = p.computeGFLOPS?.let { "%.1f GFLOPS".format(it) } ?: "calcul non mesuré"
            log(NodeEvent.Level.INFO, "Profil connu : $bw, $gf", "llama")
        }
        // Calibration persistée.
        val record = calibrator.load()
        modelCatalog?.setCalibration(record)
        // Capability is restored from the stored record without checking its fingerprint;
        // calibrateIfNeeded does that check once a model is loaded.
        capability = record?.capability
        capability?.let { c ->
            log(
                NodeEvent.Level.INFO,
                "Calibration connue : %.1f tok/s (%s) sur %s".format(
                    c.tokPerSec, NodeCapability.tierLabel(c.tier), c.model,
                ),
                "llama",
            )
        }
        // Written even when null, so the screen shows "no calibration" rather than a stale value.
        _ui.value = _ui.value.copy(capability = capability)

        // Crash précédent éventuel.
        CrashRecorder.lastCrash?.let { crash ->
            log(NodeEvent.Level.ERROR, "Crash précédent (${java.util.Date(crash.ts)}) : ${crash.message}", "service")
        }

        // Moteur : initialisation, puis backends disponibles.
        engine.init(context)
        // Backends are listed after init(), once the engine has reported what it can use.
        log(
            NodeEvent.Level.INFO,
            "Backends d’inférence : " + engine.backends.joinToString(", "),
            "llama",
        )
        // The node keeps running without the native engine, but selfVeto will refuse every job.
        if (!engine.isNativeAvailable) {
            log(NodeEvent.Level.ERROR, "Moteur natif indisponible : aucune génération possible", "llama")
        }

        // Registered before the loops start, and runs in this scope on each connection the link
        // reports. The first report can come before connect() has returned the connection, so
        // registration waits until the link can carry it.
        link.onConnected = { s.launch { while (!link.isConnected) delay(50); registerTask() } }
        // Each loop runs in its own coroutine in s; launch order does not fix the order in which
        // they first run.
        s.launch { runConnectionLoop() }
        s.launch { runTelemetryLoop() }
        s.launch { popLoopTask() }
        s.launch { stateLoopTask() }
        s.launch { logShipperLoopTask() }
        s.launch { settingsWatcherTask() }
        s.launch { downloadWatcherTask() }
        s.launch { loadSelectedModelStartTask() }
    }

    /**
     * Arrêt propre : annule le travail encore en cours, coupe le lien,
     * libère la RAM du modèle, annule les tâches et vide l'écran.
     */
    suspend fun stop() {
        // 1. Coupe le travail en cours AVANT de libérer le backend.
        runningJob?.cancelAndJoin()
        // Cleared after the join so popLoop and withLocalChatPriority no longer see a job.
        runningJob = null
        // Disconnecting before unloading means no new job can arrive while the model is being
        // freed.
        link.disconnect()
        // 2. Rien ne tourne plus : libère la RAM du modèle.
        engine.unloadModel()
        // Cancels and waits for every loop launched in start(); clearing scope afterwards allows
        // start() to run again.
        scope?.coroutineContext?.get(Job)?.cancelAndJoin()
        scope = null
        // Screen state goes back to its defaults.
        _ui.value = NodeUiState()
    }

    /** Suit les réglages enregistrés et les garde à jour pour le nœud. */
    internal suspend fun settingsWatcher() {
        // Every emission of the stored settings is handed to SettingsCollector for this
        // controller.
        settingsRepo.settings.collect(SettingsCollector(this))
    }

    /** Interrupteur du mode « prêté ». */
    suspend fun setPret(pret: Boolean) {
        // Persisted first, so the choice survives even if the cancellation below is slow.
        settingsRepo.setPret(pret)
        // Si on coupe ce qui tournait, on avorte aussi l'éventuel travail en
        // cours : sinon il se terminerait quand même. Voir `abortRequested`.
        if (!pret) {
            // Raised before cancelling so the generation's shouldStop sees it and the job ends
            // with an "abort" outcome instead of running to the end.
            abortRequested = true
            runningJob?.cancelAndJoin()
            runningJob = null
        }
        log(
            NodeEvent.Level.INFO,
            if (pret) "Ce téléphone est prêté : il ne travaille que branché, en Wi-Fi, écran éteint, au-dessus de 40 % de batterie et sous 42 °C."
            else "Ce téléphone n’est plus prêté : le nœud s’arrête tout de suite.",
            "service",
        )
        // State report and UI are refreshed in both directions, on and off.
        notifyStateChange()
        refreshUi()
    }

    /** Mise en pause explicite du nœud. */
    suspend fun setPaused(paused: Boolean) {
        // Pausing persists the flag and aborts the current job the same way « Prêter » off does;
        // resuming only persists and refreshes.
        settingsRepo.setPaused(paused)
        if (paused) {
            abortRequested = true
            runningJob?.cancelAndJoin()
            runningJob = null
        }
        log(NodeEvent.Level.INFO, if (paused) "Nœud mis en pause" else "Nœud repris", "service")
        notifyStateChange()
        refreshUi()
    }

    /**
     * Boucle de connexion : réessaie sans fin avec un backoff, et relit
     * les réglages à chaque tour.
     */
    internal suspend fun connectionLoop() {
        // Returns at once if start() has not set a scope.
        val appScope = scope ?: return
        // Reset to 2 s after each successful connection.
        var backoffMs = 2_000L
        while (appScope.isActive) {
            val vps = settings
            // Only tries when settings are loaded, the node is not retired and the link is down;
            // otherwise it just refreshes the UI every 2 s.
            if (vps != null && vps.retrait == null && !link.isConnected) {
                val outcome = link.connect(vps.natsUrl, vps.natsToken)
                // A fresh connection needs a new control subscription each time.
                if (outcome.isSuccess) {
                    backoffMs = 2_000L
                    subscribeControl()
                } else {
                    // A key verdict of revoked or unknown ends this loop for good; other failures
                    // keep retrying.
                    if (refusDeCle(vps)) return
                    log(
                        NodeEvent.Level.WARN,
                        "Connexion impossible (${link.lastError.value}) — nouvel essai dans ${backoffMs / 1000} s",
                        "nats",
                    )
                    // Backoff doubles after each failure up to 60 s: 2, 4, 8, 16, 32, 60, 60…
                    // seconds.
                    delay(backoffMs)
                    backoffMs = (backoffMs * 2).coerceAtMost(60_000L)
                    continue
                }
            }
            // Connected, or nothing to try: refresh the UI and check again in 2 s.
            refreshUi()
            delay(2_000)
        }
    }

    /**
     * Un refus d'autorisation NATS a plusieurs causes qui se ressemblent
     * toutes de ce côté-ci. On demande donc d'abord au coordinateur le statut
     * de la clé, et on ne retire le nœud que si la clé est déclarée retirée
     * ou inconnue. Tout autre verdict est réversible : le nœud reste installé
     * et le prochain essai continue.
     */
    internal suspend fun refusDeCle(cfg: NodeSettings): Boolean {
        // Only an error text containing "Authorization Violation" leads to asking the coordinator;
        // any other error returns false straight away.
        val detail = link.lastError.value.orEmpty()
        if (!detail.contains("Authorization Violation")) return false
        // No key can be derived from the token: nothing to ask about, so the node keeps trying.
        val key = Protocol.nodeKeyOf(cfg.natsToken) ?: return false
        val status = keyStatus.check(cfg.coordinatorUrl, key)
        log(
            NodeEvent.Level.INFO,
            "Connexion refusée : état de la clé de nœud selon le coordinateur — ${status?.status ?: "pas de réponse"}",
            "nats",
        )
        // "revoked" and "unknown" retire the node; a missing answer or any other status returns
        // false and the connection is retried.
        when (status?.status) {
            "revoked" -> retirer(Retrait.RETIRE)
            "unknown" -> retirer(Retrait.INCONNU)
            else -> return false
        }
        // True tells connectionLoop to stop retrying.
        return true
    }

    /** Retire le nœud : mémorise le retrait, efface la clé si besoin, coupe tout et arrête le service. */
    private suspend fun retirer(retrait: Retrait) {
        // Retirement happens at most once; later calls find retrait already set and return.
        if (settings?.retrait != null) return
        log(
            NodeEvent.Level.WARN,
            when (retrait) {
                Retrait.RETIRE -> "Appareil retiré de son parc : clé de nœud effacée, le nœud s’arrête"
                Retrait.INCONNU -> "Le coordinateur ne connaît pas cette clé de nœud : le nœud s’arrête"
            },
            "service",
        )
        // The in-memory copy is updated first, so connectionLoop's retrait check stops
        // reconnecting even before the store is written.
        settings = settings?.copy(retrait = retrait)
        settingsRepo.setRetrait(retrait)
        // Only retirement kinds whose effaceLaCle is true blank the stored token.
        if (retrait.effaceLaCle) {
            settingsRepo.setNatsToken("")
        }
        // cancel() does not wait here: the raised flag stops the generation, and runJobWork
        // finishes the job on its own.
        abortRequested = true
        runningJob?.cancel()
        link.disconnect()
        _ui.value = _ui.value.copy(registered = false)
        engine.unloadModel()
        // A failure to stop the service is ignored, so retirement still completes.
        runCatching {
            NodeService.stop(context)
        }
    }

    /**
     * Returns without doing anything while settings are not loaded.
     */
    internal suspend fun register() {
        val s = settings ?: return
        modelStore.refresh()
        // Refreshed right before sending so newly installed files are announced; the
        // meilleurModelId model is left out, and every descriptor carries the configured context
        // size.
        val models = modelStore.models.value
            // Le meilleur modèle n’est pas annoncé au coordinateur
            .filter { it.id != s.meilleurModelId }
            .map { ModelDescriptor(it.id, it.sizeMb, s.contextSize) }
        // Waits at most 10 s; a null reply is treated below as no answer.
        val resp = link.request(
            "cluster.v1.register",
            Protocol.json.encodeToString(
                RegisterRequest.serializer(),
                RegisterRequest(
                    nodeId = nodeId,
                    name = s.nodeName,
                    os = telemetryReader.osDescription(),
                    soc = telemetryReader.socName(),
                    cpuCores = telemetryReader.cpuCores(),
                    ramTotalMb = telemetryReader.read().ramTotalMb,
                    appVersion = BuildConfig.VERSION_NAME,
                    backends = engine.backends,
                    models = models,
                    maxCtx = s.contextSize,
                    ownerId = s.ownerId.takeIf { it.isNotBlank() },
                    capability = capability,
                    deviceProfile = deviceProfile,
                    capabilities = capabilities(),
                    nodeKey = Protocol.nodeKeyOf(s.natsToken),
                ),
            ),
            Duration.ofSeconds(10),
        )
        // No answer marks the node as unregistered, which stops popLoop from asking for work.
        if (resp == null) {
            log(NodeEvent.Level.WARN, "Enregistrement sans réponse du coordinateur", "nats")
            _ui.value = _ui.value.copy(registered = false)
            return
        }
        // An unreadable reply is logged and leaves the registered flag as it was.
        val regResp = runCatching {
            Protocol.json.decodeFromString(RegisterResponse.serializer(), resp)
        }.onFailure {
            log(NodeEvent.Level.ERROR, "Réponse d’enregistrement illisible : ${it.message}", "nats")
        }.getOrNull() ?: return
        // revoked is checked before ok, so a reply with both set retires the node.
        when {
            // Appareil retiré du parc : le nœud s’arrête
            regResp.revoked -> retirer(Retrait.RETIRE)
            regResp.ok -> {
                // From here on the coordinator's interval replaces the 3 s start value.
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
                // An unsupported protocol pauses the node through the store instead of retrying
                // forever.
                if (regResp.error == "protocol_unsupported") {
                    // Protocole non pris en charge : le nœud se met en pause
                    settingsRepo.setPaused(true)
                }
            }
        }
    }

    private fun subscribeControl() {
        // Payloads that do not decode as a ControlMessage are dropped without a log line.
        link.subscribe(Protocol.controlSubject(nodeId)) { payload ->
            val msg = runCatching {
                Protocol.json.decodeFromString(ControlMessage.serializer(), payload)
            }.getOrNull() ?: return@subscribe
            // Handling is launched in scope, off the subscription callback; nothing runs if the
            // node is stopped.
            scope?.launch { dispatchControl(msg) }
        }
    }

    /**
     * Each order is logged first, then dispatched by action name; unknown actions only log a
     * warning.
     */
    internal suspend fun handleControl(msg: ControlMessage) {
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
                    // Same abort path as pause: raise the flag, then cancel and wait for the job.
                    abortRequested = true
                    runningJob?.cancelAndJoin()
                    runningJob = null
                }
            }
            "reload_model" -> {
                // `model` optionnel : sans lui, on recharge le modèle déjà choisi
                msg.model?.let { settingsRepo.setSelectedModel(it) }
                // Reloads through the usual path, so a newly named model also goes through
                // calibration.
                loadSelectedModel()
            }
            else -> log(NodeEvent.Level.WARN, "Ordre inconnu : ${msg.action}", "nats")
        }
    }


    /** s'assure qu'un modèle sélectionné et installé est chargé ; sinon le choisit localement */
    internal suspend fun loadSelectedModel() {
        // The local settings value hides the field for the rest of this method.
        val settings = settings ?: return
        modelStore.refresh()
        val models = modelStore.models.value
        // No installed model: nothing can be loaded.
        if (models.isEmpty()) return

        // Takes the stored selection if it is installed, otherwise picks one from the catalog and
        // persists it; with neither, it returns.
        val modelId = settings.selectedModelId?.takeIf { id -> models.any { it.id == id } }
            ?: choisirParmiInstalles(models.map { it.id }, settings.modelesEcartes)?.also {
                settingsRepo.setSelectedModel(it)
            }
            ?: return

        // Already loaded: only make sure a calibration exists for it.
        if (engine.loadedModelId == modelId) {
            calibrateIfNeeded()
            return
        }
        // Stamped before loading, so popLoop's 30 s throttle counts from this attempt as well.
        dernierEssaiChargement = System.currentTimeMillis()
        // A failed load returns without calibrating.
        if (!loadModel(modelId)) return
        calibrateIfNeeded()
    }

    /** Meilleur modèle déjà installé selon le catalogue ; se replie sur le premier installé */
    private fun choisirParmiInstalles(installes: List<String>, ecartes: Set<String>): String? {
        // Excluded models are skipped, unless that leaves nothing, in which case every installed
        // model stays a candidate.
        val restants = installes.filter { it !in ecartes }.ifEmpty { installes }
        // Without a ready catalog the first remaining id is used.
        val models = (modelCatalog?.state?.value as? CatalogState.Ready)?.catalog?.models
            ?.filter { it.id in restants } ?: return restants.firstOrNull()
        if (models.isEmpty()) return restants.firstOrNull()
        // Example: scores 80 (4 GB), 78 (2 GB) and 70 (1 GB); the best is 80, the ones within 3
        // points are 80 and 78, and the lighter of those two (the 2 GB one) is chosen.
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
            // A second caller gets a failure instead of waiting for the run in progress.
            return Result.failure(IllegalStateException("profilage déjà en cours"))
        }
        val precedent = deviceProfile
        // un profil existant n'est recalculé que si l'appareil a changé, si la mesure demandée est plus longue que celle enregistrée, ou si force
        val tenuePlusLongue = precedent?.sustainSeconds?.let { sustainSeconds > it + 1.0 } ?: false
        // Reuse needs all three: not forced, not longer, and the same device fingerprint.
        if (!force && !tenuePlusLongue && precedent != null &&
            precedent.fingerprint == profiler.fingerprint()) {
            return Result.success(precedent)
        }
        // The UI step is cleared so no step from an earlier run shows.
        profiling = true
        _ui.value = _ui.value.copy(
            profiling = true,
            profilingStep = null,
        )
        log(NodeEvent.Level.INFO,
            "Profilage de l\u2019appareil : six mesures, aucun mod\u00e8le t\u00e9l\u00e9charg\u00e9.",
            "llama")
        notifyStateChange()
        // Any error from the profiler becomes a failed Result; the flags below are reset either
        // way.
        val resultat = runCatching {
            profiler.profile(
                sustainSeconds = sustainSeconds,
                onStep = { etape ->
                    _ui.value = _ui.value.copy(profilingStep = etape)
                },
            )
        }
        profiling = false
        _ui.value = _ui.value.copy(
            profiling = false,
            profilingStep = null,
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
            // Re-registering sends the new profile to the coordinator immediately.
            if (link.isConnected) register()
        }
        resultat.onFailure {
            log(NodeEvent.Level.WARN, "Profilage impossible : ${it.message}", "llama")
        }
        return resultat
    }

    /**
     * Updates memory, catalog and screen, then persists the profile as JSON in the settings store.
     */
    private suspend fun saveProfile(profile: DeviceProfile) {
        deviceProfile = profile
        modelCatalog?.setDeviceProfile(profile)
        _ui.value = _ui.value.copy(deviceProfile = profile)
        settingsRepo.setDeviceProfile(Protocol.json.encodeToString(DeviceProfile.serializer(), profile))
    }

    /** Le profil d’appareil enregistré, s’il existe. */
    private suspend fun loadProfile(): DeviceProfile? {
        // No stored profile, or one that no longer decodes, both give null; start() then simply
        // has no profile.
        val raw = settingsRepo.deviceProfile.first() ?: return null
        return try {
            Protocol.json.decodeFromString(DeviceProfile.serializer(), raw)
        } catch (e: Throwable) {
            null
        }
    }

    /** Lance une calibration à la demande. */
    suspend fun calibrerMaintenant() = calibrateIfNeeded(force = true)

    /**
     * Mesure le moteur embarqué sous le modèle chargé, si besoin : une mesure déjà
     * enregistrée pour la même empreinte est réutilisée, sauf avec [force].
     */
    private suspend fun calibrateIfNeeded(force: Boolean = false) {
        // Needs a loaded model and the native engine; a calibration already running makes this a
        // no-op.
        val modeleId = engine.loadedModelId ?: return
        if (!engine.isNativeAvailable) return
        if (calibrating) return

        // The fingerprint combines the model id and backend ("cpu" when none is reported), so a
        // change of either requires a new measurement.
        val fingerprint = calibrator.fingerprint(modeleId, engine.loadedBackend ?: "cpu")
        val saved = calibrator.load()
        // Same fingerprint and not forced: adopt the saved capability without measuring.
        if (!force && saved != null && saved.fingerprint == fingerprint) {
            capability = saved.capability
            _ui.value = _ui.value.copy(capability = capability)
            return
        }

        // While this flag is set, selfVeto refuses jobs, so the measurement never competes with
        // cluster work.
        calibrating = true
        _ui.value = _ui.value.copy(calibrating = true)
        // Shown as LOADING during the measurement; both exits below return to PAUSED or IDLE.
        setState(NodeState.LOADING)
        log(NodeEvent.Level.INFO, "Calibration de $modeleId : génération de mesure en cours…", "llama")
        notifyStateChange()

        // An unknown model size is passed as 0 bytes.
        val tailleOctets = modelStore.find(modeleId)?.sizeBytes ?: 0L
        val mesure = calibrator.measure(engine, tailleOctets)
        // Cleared before looking at the result, so both the failure and success paths leave it
        // false.
        calibrating = false

        // On failure nothing is saved and the previous capability stays in place.
        val record = mesure.getOrElse { e ->
            _ui.value = _ui.value.copy(calibrating = false)
            log(
                NodeEvent.Level.WARN,
                "Calibration impossible : ${e.message}. Le nœud travaille quand même, mais sans palier mesuré.",
                "llama",
            )
            // The node keeps working without a measured tier.
            setState(if (settings?.paused == true) NodeState.PAUSED else NodeState.IDLE)
            notifyStateChange()
            return
        }

        // Saved before updating memory, so a restart finds this record.
        calibrator.save(record)
        capability = record.capability
        _ui.value = _ui.value.copy(capability = capability, calibrating = false)
        // Le catalogue retient la dernière mesure.
        modelCatalog?.setCalibration(record)

        // Le profil d’appareil est recalé sur la capacité mesurée, puis on signale
        // un éventuel meilleur modèle désormais jouable.
        deviceProfile?.let { profil ->
            val enService = modelCatalog?.state?.value.let { it as? CatalogState.Ready }?.catalog
                ?.models?.firstOrNull { it.id == record.capability.model }
            // Parameter count from the catalog when positive, otherwise derived from the model's
            // name; null when the model is not in the catalog.
            val paramsB = enService
                ?.let { if (it.paramsB > 0) it.paramsB else ModelPrediction.paramsFromName(it) }
            // The device profile's ETA factors are refitted to the measured throughput, then
            // stored.
            val rafraichi = ModelPrediction.calibrate(
                profil, record.capability, tailleOctets, paramsB, enService, modelCatalog?.contextSize ?: 0,
            )
            saveProfile(rafraichi)
            // Only logs a suggestion; it never switches models.
            proposerMieux(rafraichi, record.capability.model)
            log(
                NodeEvent.Level.INFO,
                "Rendements étalonnés : ${rafraichi.etaDecode?.let { "génération %.2f".format(it) } ?: "génération non étalonnée"}, " +
                    "${rafraichi.etaPrefill?.let { "prompt %.2f".format(it) } ?: "prompt non étalonné"}",
                "llama",
            )
        }
        log(
            NodeEvent.Level.INFO,
            "Calibration terminée : %.1f tok/s en génération, %.1f tok/s en prompt, %s".format(
                record.capability.tokPerSec,
                record.capability.promptTokPerSec,
                NodeCapability.tierLabel(record.capability.tier),
            ),
            "llama",
        )

        // Re-registers so the coordinator learns the new capability without waiting.
        if (link.isConnected) register() // le poste apprend la puissance sans attendre
        // Back to PAUSED or IDLE according to the paused setting.
        setState(if (settings?.paused == true) NodeState.PAUSED else NodeState.IDLE)
        notifyStateChange()
    }

    /**
     * Maintenant que la vitesse réelle est connue : si un modèle mieux noté que celui en
     * service devient jouable ici, on le note et on le signale dans le journal.
     */
    private fun proposerMieux(profil: DeviceProfile, enService: String) {
        // No catalog repository or no ready catalog: nothing to suggest.
        val repo = modelCatalog ?: return
        val catalog = repo.state.value.let { it as? CatalogState.Ready }?.catalog ?: return
        val couramment = catalog.models.firstOrNull { it.id == enService }
        val meilleur = ModelPrediction.choose(
            profil, catalog.models, repo.contextSize, repo.usage, repo.modelesEcartes,
        )?.model ?: return
        if (meilleur.id == enService) return
        // Suggested only when strictly better than the current model's score; a current model
        // missing from the catalog counts as 0.
        if (meilleur.scoreQualite <= (couramment?.scoreQualite ?: 0)) return
        Temoin.noter("choix", "mieux", "${meilleur.id} note=${meilleur.scoreQualite} remplacerait $enService")
        log(
            NodeEvent.Level.INFO,
            "Une fois la vitesse réelle connue, ${meilleur.name} devient jouable ici et vaut mieux que celui en service. Refaire la mise en route l’installera.",
            "model",
        )
    }

    /**
     * Une inférence vient de finir : son débit réel est transmis au rattrapage et, s’il en
     * sort un verdict, on l’applique.
     */
    suspend fun noterDebitObserve(modelId: String, tokPerSec: Double, tokens: Int, finishReason: String) {
        // The detector returns null until it has a verdict; only a verdict triggers the fallback.
        val verdict = rattrapage.noter(modelId, tokPerSec, tokens, finishReason) ?: return
        appliquerRattrapage(verdict)
    }

    /** Efface la suggestion du rattrapage de l’état d’interface. */
    fun oublierRattrapage() { _ui.value = _ui.value.copy(rattrapage = null) }


    /** Le nœud a trop ralenti : on passe au modèle suivant vers le bas du catalogue. */
    internal suspend fun appliquerRattrapage(verdict: VerdictRattrapage) {
        // One fallback at a time: a verdict arriving during a download or load is dropped.
        if (rattrapageEnCours) return
        val catalogue = modelCatalog ?: return
        // Set outside the try, and the finally clears it on every exit, including the early
        // returns.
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
            // The target is looked up in the freshly loaded catalog; an unready catalog counts as
            // having no target.
            val catalog = (catalogue.state.value as? CatalogState.Ready)?.catalog
            val cible = catalog?.let { catalogue.suivantVersLeBas(it, verdict.modelId) }

            // No smaller model: the UI shows IMPOSSIBLE and the slow model is kept and not
            // excluded.
            if (cible == null) {
                _ui.value = _ui.value.copy(
                    rattrapage = EtatRattrapage(
                        ancienModele = verdict.modelId,
                        nouveauModele = null,
                        debitObserve = verdict.debitLePlusHaut,
                        plancher = verdict.plancher,
                        phase = EtatRattrapage.Phase.IMPOSSIBLE,
                        detail = "Aucun modèle plus petit n’est disponible pour cet appareil.",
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
            // The in-memory exclusion set is updated too, so later choices in this session skip
            // the slow model.
            catalogue.modelesEcartes = catalogue.modelesEcartes + verdict.modelId

            _ui.value = _ui.value.copy(
                rattrapage = EtatRattrapage(
                    ancienModele = verdict.modelId,
                    nouveauModele = cible.id,
                    debitObserve = verdict.debitLePlusHaut,
                    plancher = verdict.plancher,
                    phase = EtatRattrapage.Phase.TELECHARGEMENT,
                    detail = "Passage à ${cible.name}.",
                ),
            )
            log(
                NodeEvent.Level.INFO,
                "Rattrapage : passage de ${verdict.modelId} à ${cible.id} (${cible.sizeGb}).",
                "model",
            )

            // Libérer de la place avant de télécharger.
            if (modelStore.find(cible.id) == null) {
                // Space is made before downloading, only when the target is not installed yet.
                libererPlace(cible)
                val telecharge = modelStore.downloadModel(cible.id, cible.url, cible.sizeBytes)
                val erreur = telecharge.exceptionOrNull()
                // A failed download marks the fallback IMPOSSIBLE; the slow model stays excluded
                // even though no replacement was installed.
                if (erreur != null) {
                    _ui.value = _ui.value.copy(
                        rattrapage = _ui.value.rattrapage?.copy(
                            phase = EtatRattrapage.Phase.IMPOSSIBLE,
                            detail = erreur.message ?: "Téléchargement impossible.",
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

            // The CHARGEMENT phase starts once the target is on disk.
            _ui.value = _ui.value.copy(
                rattrapage = _ui.value.rattrapage?.copy(phase = EtatRattrapage.Phase.CHARGEMENT),
            )
            // selectModel recalibre tout seul pour le nouveau modèle.
            selectModel(cible.id)

            // FAIT is set once selectModel has returned.
            _ui.value = _ui.value.copy(
                rattrapage = _ui.value.rattrapage?.copy(
                    phase = EtatRattrapage.Phase.FAIT,
                    detail = "${cible.name} a remplacé ${verdict.modelId}.",
                ),
            )
        } finally {
            // Runs on every exit, so a later verdict can start a new fallback.
            rattrapageEnCours = false
        }
    }

    /**
     * Libère la place d'un téléchargement avant qu'il ne commence, en supprimant des modèles
     * locaux — jamais le modèle chargé, le modèle sélectionné ni la cible.
     */
    private fun libererPlace(cible: CatalogModel) {
        // Unknown size: nothing is deleted, and the download itself reports any shortage.
        if (cible.sizeBytes <= 0L) return // taille inconnue : le téléchargement dira
        val marge = 200L * 1024 * 1024
        // Needed space is the target size plus 200 MiB; for a 1.5 GB target about 1.7 GB must be
        // free.
        val besoin = cible.sizeBytes + marge
        if (modelStore.freeSpaceBytes() >= besoin) return

        // Never deleted: the loaded model, the selected model and the target itself.
        val proteges = setOfNotNull(engine.loadedModelId, settings?.selectedModelId, cible.id)
        // Oldest file first, by last-modified time.
        val supprimables = modelStore.models.value
            .filter { it.id !in proteges }
            .sortedBy { it.file.lastModified() }
        for (modele in supprimables) {
            // Free space is checked again before each deletion, so deleting stops as soon as there
            // is enough room.
            if (modelStore.freeSpaceBytes() >= besoin) return
            // A failed delete is skipped silently and the next candidate is tried.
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
        // The selection is persisted even if the load below fails.
        settingsRepo.setSelectedModel(modelId)
        if (loadModel(modelId)) calibrateIfNeeded()
    }

    /** Force la calibration du modèle chargé. */
    suspend fun recalibrate() {
        calibrateIfNeeded(force = true)
    }

    /**
     * Returns true only when the engine reports a successful load; settings must already be
     * loaded.
     */
    suspend fun loadModel(modelId: String): Boolean {
        val settings = this.settings ?: return false
        // Refreshed so a file downloaded moments ago is found.
        modelStore.refresh()
        val model = modelStore.find(modelId)
        if (model == null) {
            log(NodeEvent.Level.ERROR, "Modèle introuvable : $modelId", "model")
            return false
        }
        // LOADING during the load; the failure path sets ERROR, the success path sets PAUSED or
        // IDLE.
        setState(NodeState.LOADING)
        log(NodeEvent.Level.INFO, "Chargement de $modelId…", "model")
        // Context size and GPU layers come from the current settings.
        val result = engine.loadModel(modelId, model.file.absolutePath, settings.contextSize, settings.gpuLayers)
        if (result.isFailure) {
            val error = result.exceptionOrNull()
            log(NodeEvent.Level.ERROR, "Échec du chargement de $modelId : ${error?.message}", "model")
            setState(NodeState.ERROR)
            notifyStateChange()
            return false
        }
        log(NodeEvent.Level.INFO, "$modelId chargé (contexte ${engine.contextSize()} tokens)", "model")
        setState(if (settings.paused) NodeState.PAUSED else NodeState.IDLE)
        // Re-registers so the coordinator sees the newly loaded model.
        if (link.isConnected) register()
        notifyStateChange()
        return true
    }

    /**
     * Boucle de télémétrie : publie la télémétrie toutes les 10 s tant que le scope est actif.
     */
    internal suspend fun telemetryLoop() {
        // Ends when the scope is cancelled, at the latest during the 10 s delay.
        val s = scope ?: return
        while (s.isActive) {
            publishTelemetry()
            delay(TELEMETRY_INTERVAL_MS)
        }
    }

    /**
     * Construit le message de télémétrie à partir de l'instantané matériel et de l'état du moteur.
     */
    // ───── Télémétrie ─────
    private fun buildTelemetry(snap: DeviceSnapshot): Telemetry = Telemetry(
        nodeId = nodeId,
        ts = System.currentTimeMillis(),
        state = currentState().wire,
        batteryPct = snap.batteryPct,
        charging = snap.charging,
        thermalStatus = snap.thermalStatus,
        batteryTempC = snap.batteryTempC,
        socTempC = snap.socTempC,
        cpuLoad = snap.cpuLoad,
        ramFreeMb = snap.ramFreeMb,
        network = snap.network,
        screenOn = snap.screenOn,
        loadedModel = engine.loadedModelId?.let { if (it == settings?.meilleurModelId) settings?.selectedModelId else it },
        currentJobId = _ui.value.currentJobId,
        tokensPerSec = engine.lastTokensPerSec,
    )

    /**
     * Journalise les seules TRANSITIONS notables observées à chaque cycle de télémétrie
     * (discrétion : jamais une ligne périodique qui inonderait le journal).
     */
    // ───── Journal : seules les TRANSITIONS notables sont notées (discrétion) ─────
    private fun noteTransitions(snap: DeviceSnapshot, veto: String?) {
        // Link state changes are logged at INFO for CONNECTED and WARN for any other state.
        val l = link.state.value
        if (l != lastLoggedLink) {
            lastLoggedLink = l
            log(if (l == LinkState.CONNECTED) NodeEvent.Level.INFO else NodeEvent.Level.WARN, "Lien NATS : $l", "nats")
        }
        if (snap.charging != lastLoggedCharging) {
            lastLoggedCharging = snap.charging
            log(
                NodeEvent.Level.INFO,
                if (snap.charging) "Branché (batterie ${snap.batteryPct} %)" else "Débranché (batterie ${snap.batteryPct} %)",
                "telemetry",
            )
        }
        val th = snap.thermalStatus
        // Status 3 and above is logged as WARN.
        if (lastLoggedThermal == null || th != lastLoggedThermal) {
            lastLoggedThermal = snap.thermalStatus
            log(
                if (snap.thermalStatus >= 3) NodeEvent.Level.WARN else NodeEvent.Level.INFO,
                "Statut thermique ${snap.thermalStatus}" +
                    (snap.batteryTempC?.let { " (batterie %.1f °C)".format(it) } ?: "") +
                    (snap.socTempC?.let { " (SoC %.1f °C)".format(it) } ?: ""),
                "telemetry",
            )
        }
        // Palier de température de batterie traversé (entier = même palier) — discret.
        snap.batteryTempC?.let { t ->
            val palier = t.toInt()
            // Battery temperature is tracked in whole degrees: 41.2 and 41.9 share level 41, and
            // only a change of level is considered.
            if (lastLoggedBatteryTemp == null || palier != lastLoggedBatteryTemp) {
                lastLoggedBatteryTemp = palier
                // Levels below 39 are recorded silently; 39 to 42 log INFO, and 43 or more log
                // WARN, since 43 > 42.0.
                if (palier >= 39) {
                    log(
                        if (palier > BATTERY_TEMP_LIMIT_C) NodeEvent.Level.WARN else NodeEvent.Level.INFO,
                        "Batterie à %.1f °C (seuil %.0f °C)".format(t, BATTERY_TEMP_LIMIT_C),
                        "telemetry",
                    )
                }
            }
        }
        // Capacité à travailler changée (self-veto).
        if (veto != lastLoggedVeto) {
            // Logs only when the veto reason changes, including becoming null.
            lastLoggedVeto = veto
            log(
                NodeEvent.Level.INFO,
                if (veto == null) "Le n\u0153ud s\u2019estime apte \u00e0 travailler" else "Le n\u0153ud s\u2019interdit de travailler : $veto",
                "telemetry",
            )
        }
    }

    /**
     * Lit l'instantané matériel, journalise les transitions, met à jour l'UI puis publie la
     * télémétrie si le lien NATS est connecté.
     */
    private fun publishTelemetry() {
        // Reads one snapshot, logs transitions, updates the UI, and publishes only when the link
        // is up.
        val snap = telemetryReader.read()
        val veto = selfVeto(snap)
        noteTransitions(snap, veto)
        // The screen is updated even while offline.
        _ui.value = _ui.value.copy(
            linkState = link.state.value,
            loadedModel = engine.loadedModelId,
            lastTokensPerSec = engine.lastTokensPerSec,
            snapshot = snap,
            selfVeto = veto,
        )
        if (!link.isConnected) return
        val json = Protocol.json.encodeToString(Telemetry.serializer(), buildTelemetry(snap))
        link.publish(Protocol.telemetrySubject(nodeId), json)
    }

    /**
     * Auto-veto local : `null` si le nœud peut accepter du travail, sinon la raison.
     */
    // ───── Auto-veto local ─────
    internal fun selfVeto(snap: DeviceSnapshot): String? {
        // Checks run in a fixed order and the first matching reason is returned; null means the
        // node may take work.
        val s = settings ?: return "Réglages non chargés"
        if (s.paused) return "N\u0153ud en pause"
        // Une conversation locale occupe le moteur.
        if (localChatActive) return "Conversation en cours sur cet appareil"
        if (!engine.isNativeAvailable) return "Moteur d\u2019inf\u00e9rence indisponible"
        if (engine.loadedModelId == null) return "Aucun modèle chargé"
        if (s.requireCharging && !snap.charging) return "Sur batterie \u2014 le n\u0153ud ne travaille que branch\u00e9"
        // Low battery is tolerated while charging.
        if (snap.batteryPct < s.minBatteryPct && !snap.charging)
            return "Batterie à ${snap.batteryPct} % (seuil ${s.minBatteryPct} %)"
        // The engine is busy measuring.
        if (calibrating) return "Calibration en cours"
        // Thermique — seuil dur : ne jamais travailler sous statut thermique 3 et plus, quel que
        // soit le réglage de l'utilisateur.
        if (snap.thermalStatus >= 3)
            return "Statut thermique ${snap.thermalStatus} (sévère)"
        // Thermique — le réglage maxBatteryTempC s'applique MAIS est PLAFONNÉ à 42 °C.
        val effMaxBat = minOf(s.maxBatteryTempC.toDouble(), BATTERY_TEMP_LIMIT_C)
        // Example: a setting of 45 °C is capped to 42, a setting of 38 stays 38; with the cap at
        // 42 a battery at 42.3 °C is vetoed.
        snap.batteryTempC?.let {
            if (it > effMaxBat) return "Batterie \u00e0 ${"%.1f".format(it)} \u00b0C (seuil ${effMaxBat.toInt()}\u202f\u00b0C)"
        }
        // Thermique — veto DUR sur le SoC, non réglable.
        snap.socTempC?.let { if (it > 45.0) return "SoC à %.1f °C".format(it) }
        // Réseau : aucun travail sans réseau, ni sur données mobiles si elles ne sont pas autorisées.
        if (snap.network == "none") return "Aucun réseau"
        if (snap.network == "cellular" && !s.allowMobileData)
            return "Données mobiles non autorisées"
        // The screen must be off unless the settings allow work with it on.
        if (snap.screenOn && !s.allowWhenScreenOn) return "Écran allumé"
        return null
    }

    /**
     * Exécute [block] au premier plan :
     *  1. le signal [localChatActive] est levé AVANT d'attendre, donc le veto [selfVeto] empêche
     *     de prendre un nouveau travail du parc ;
     *  2. il ATTEND la fin du travail en cours ([runningJob]) en prévenant une seule fois via
     *     [onWaiting] ;
     *  3. à la sortie (y compris erreur), le signal est baissé et l'UI rafraîchie ; si l'engine a
     *     tourné (débit mesuré changé), une mesure est lancée en arrière-plan.
     */
    // ───── Conversation locale : priorité au premier plan ─────
    suspend fun <T> withLocalChatPriority(onWaiting: suspend (String) -> Unit = {}, block: suspend () -> T): T {
        // Raised before any waiting, so selfVeto blocks new pops from this moment.
        localChatActive = true
        refreshUi()
        notifyStateChange()
        // Throughput before the chat, compared in the finally block to tell whether the engine
        // generated.
        val tokensAvant = engine.lastTokensPerSec
        var attendu = false
        return try {
            // The running job is not cancelled; this loop polls every 250 ms until it ends, and
            // onWaiting is called only on the first pass.
            while (runningJob?.isActive == true) {
                if (!attendu) { attendu = true; onWaiting("Un travail du parc se termine sur cet appareil\u2026") }
                delay(250)
            }
            block()
        } finally {
            // Lowered on every exit, including errors and cancellation of block.
            localChatActive = false
            refreshUi()
            notifyStateChange()
            // Le chat a fait tourner l'engine : relance la mesure du débit en arrière-plan.
            val tokensApres = engine.lastTokensPerSec
            val modele = engine.loadedModelId
            val nbTokens = engine.currentTokenCount
            // A changed, positive throughput for a loaded model is handed to observeStopDebit in
            // the background.
            if (modele != null && tokensApres > 0.0 && tokensApres != tokensAvant) {
                scope?.launch { observeStopDebit(modele, tokensApres, nbTokens) }
            }
        }
    }


    // --- Boucle de pop ---

    internal suspend fun popLoop() {
        // Ends when the scope is cancelled; each branch delays before looping again.
        val scope = scope ?: return
        while (scope.isActive) {
            // A job is in progress: check again every 500 ms.
            if (currentState() == NodeState.BUSY || runningJob?.isActive == true) {
                delay(500)
                continue
            }
            // Not connected or not registered: wait one pop interval.
            if (!link.isConnected || !_ui.value.registered) {
                delay(popIntervalMs)
                continue
            }
            // No model loaded: tries a reload at most every 30 s.
            if (engine.loadedModelId == null && engine.isNativeAvailable &&
                System.currentTimeMillis() - dernierEssaiChargement > RECHARGE_MIN_INTERVAL_MS
            ) {
                dernierEssaiChargement = System.currentTimeMillis()
                loadSelectedModel()
            }

            // A fresh snapshot is taken each cycle so the veto uses current readings.
            val snapshot = telemetryReader.read()
            val veto = selfVeto(snapshot)
            _ui.value = _ui.value.copy(snapshot = snapshot, selfVeto = veto)
            // Vetoed: shown in the UI, and the coordinator is not asked for work.
            if (veto != null) {
                delay(popIntervalMs)
                continue
            }

            // pop() gives a delay: null means the current pop interval, 0 after a job means ask
            // again at once, and any other value is the coordinator's retryAfterMs.
            val retryMs = pop(snapshot)
            delay(retryMs ?: popIntervalMs)
        }
    }

    /** Un cycle de pop. Retourne le délai suggéré avant le prochain cycle. */
    private suspend fun pop(snapshot: DeviceSnapshot): Long? {
        // The request carries full telemetry, the installed model ids, capabilities and a key
        // derived from the token.
        val request = PopRequest(
            nodeId = nodeId,
            telemetry = buildTelemetry(snapshot),
            installedModels = modelStore.models.value.map { it.id },
            capabilities = capabilities(),
            nodeKey = settings?.natsToken?.let { Protocol.nodeKeyOf(it) },
        )
        // A null reply is a timeout or unreachable coordinator.
        val reply = link.request(
            "cluster.v1.pop",
            Protocol.json.encodeToString(PopRequest.serializer(), request),
            Duration.ofSeconds(10)
        ) ?: return null // coordinateur injoignable — retry dans popIntervalMs

        val response = try {
            Protocol.json.decodeFromString(PopResponse.serializer(), reply)
        } catch (t: Throwable) {
            log(NodeEvent.Level.WARN, "Réponse de pop illisible : ${t.message}", "job")
            return null
        }

        // A revoked flag retires the node, whatever else the reply holds.
        if (response.revoked) {
            retirer(Retrait.RETIRE)
            return null
        }

        val job = response.job
        // No job: record why and return the coordinator's suggested retry delay.
        if (job == null) {
            // The refusal reason is logged only when it differs from the last logged one.
            if (response.reason != lastLoggedPopReason) {
                lastLoggedPopReason = response.reason
                log(
                    NodeEvent.Level.DEBUG,
                    "Pop refusé par le coordinateur : ${response.reason ?: "sans raison"}",
                    "job"
                )
            }
            // The previous reject is read before it is overwritten, to detect a change of reason.
            val previous = lastReject
            _ui.value = _ui.value.copy(lastPopReason = response.reason)
            response.reason?.let { code ->
                lastReject = StateReject(
                    ts = System.currentTimeMillis(),
                    reason = code,
                    detail = PopReason.humanReadable(code)
                )
                // Notification uniquement lorsque la raison change : un rejet
                // persistant est rejoué à chaque cycle, inutile de notifier
                // à répétition.
                if (previous?.reason != code) notifyStateChange()
            }
            return response.retryAfterMs
        }
        // A job resets the reason, so the next refusal is logged again.
        lastLoggedPopReason = null
        _ui.value = _ui.value.copy(lastPopReason = null)

        // Suspends until the job has finished.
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
        // The loaded model, or the selected one when nothing is loaded, decides vision.
        val modelId = engine.loadedModelId ?: settings?.selectedModelId
        if (engine.isNativeAvailable && modelId != null && media.hasProjector(modelId)) {
            add("vision")
        }
        // Transcription needs the native transcriber and at least one installed transcriber.
        if (transcriber.isNativeAvailable && media.inventory.value.transcribers.isNotEmpty()) {
            add("transcription")
        }
    }

    /**
     * Ordre de préférence des transcripteurs : celui retenu par [TranscriberChoice]
     * selon le profil du terminal en premier, puis les autres candidats en repli,
     * dans leur ordre d'origine.
     */
    fun transcriberPreference(): List<CatalogModel> {
        // Without a ready catalog, a null catalog is passed to transcriberCandidates.
        val catalog = (modelCatalog?.state?.value as? CatalogState.Ready)?.catalog
        val candidats = media.transcriberCandidates(catalog)
        val choisi = TranscriberChoice.choose(deviceProfile, candidats)
        // Example: candidates A, B, C with B chosen gives B, A, C; with no choice the candidate
        // order is kept.
        return (listOfNotNull(choisi) + candidats.filter { it.id != choisi?.id })
    }

    /**
     * S'assure que le projecteur d'images du modèle est chargé. Sans effet s'il
     * est déjà en place. Échoue si le modèle n'a pas de projecteur ou s'il n'est
     * pas le modèle actuellement chargé.
     */
    suspend fun ensureProjector(modelId: String): Result<Unit> {
        // Error codes are carried in the exception message, and the caller publishes that text as
        // the failure reason.
        if (!media.hasProjector(modelId)) {
            return Result.failure(IllegalStateException("vision_unavailable"))
        }
        if (engine.loadedModelId != modelId) {
            return Result.failure(IllegalStateException("load_failed"))
        }
        val chemin = media.projectorFile(modelId).absolutePath
        // The same projector file is already loaded: success without reloading.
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


    /** Exécute un job de transcription : récupère l'audio, le transcrit puis
     *  publie le résultat ou l'échec. */
    suspend fun runTranscriptionJob(job: ProtocolJob, acceptedAt: Long) {
        // Precondition: called from executer with the job's accepted time; every exit publishes
        // exactly one outcome, except a deadline exit, which publishes none.
        val settings = settings
        val audio = job.audio
        // Le job peut imposer le modèle à utiliser ; on ne l'utilise que s'il
        // est bien installé localement, sinon on retombe sur le choix par défaut.
        val pref = job.model?.takeIf { it in media.inventory.value.transcribers }
        // A model requested by the job is used only if it is installed; otherwise the best
        // installed one from transcriberPreference.
        val model = pref ?: media.installedTranscriber(transcriberPreference())
        if (audio == null || settings == null || model == null) {
            // A missing audio part or missing settings is "bad_job"; otherwise no transcriber is
            // available.
            val code = if (audio == null || settings == null) "bad_job" else "model_unavailable"
            publishFailure(job, code)
            recordFailure(job, acceptedAt, code)
            return
        }
        // Deadline absolue dérivée du délai du job.
        val deadline = acceptedAt + job.deadlineMs
        // Set from inside shouldStop, so after transcribe() returns it tells a deadline exit apart
        // from an abort.
        var deadlineHit = false

        try {
            // Authenticated with the node token; the file lands in this job's cache directory.
            val scratch = try {
                mediaFetcher.fetch(settings.coordinatorUrl, settings.natsToken, job.jobId, audio.mediaId)
            } catch (e: CancellationException) {
                // Cancellation is rethrown so it is not reported as a fetch failure.
                throw e
            } catch (e: Exception) {
                // A fetch error keeps its own code; any other exception, such as a network error,
                // becomes "media_unreachable".
                val code = (e as? MediaFetchException)?.code ?: "media_unreachable"
                publishFailure(job, code)
                recordFailure(job, acceptedAt, code)
                return
            }

            // Any decoding error counts as unreadable audio.
            val samples = runCatching { Wav.readMono16k(scratch) }.getOrNull()
            if (samples == null) {
                publishFailure(job, "audio_unreadable")
                recordFailure(job, acceptedAt, "audio_unreadable")
                return
            }
            // The samples are in memory now, so the file is no longer needed.
            scratch.delete()

            log(NodeEvent.Level.INFO, "Job ${job.jobId} : transcription de ${Wav.durationMs(samples) / 1000} s sur $model", "job")

            val modelDir = media.transcriberFile(model)
            // Annulation coopérative : poll de abortRequested ET du dépassement de
            // deadline. [deadlineHit] distingue la sortie sur deadline (le job est
            // compté comme requeué) de l'abort utilisateur (échec publié).
            val shouldStop = {
                when {
                    // An abort is checked before the deadline, so an aborted job is never counted
                    // as requeued.
                    abortRequested -> true
                    System.currentTimeMillis() > deadline -> { deadlineHit = true; true }
                    else -> false
                }
            }
            // shouldStop is polled by the transcriber during the run.
            val outcome = transcriber.transcribe(modelDir, samples, job.params.language, shouldStop)

            when {
                // Checked before success: once the deadline is hit, nothing is published even if a
                // transcript came back.
                deadlineHit -> {
                    log(NodeEvent.Level.WARN, "Job ${job.jobId} abandonné : deadline de ${job.deadlineMs} ms dépassée", "job")
                    jobCounters = jobCounters.copy(requeued = jobCounters.requeued + 1)
                    // pas de résultat publié
                }
                outcome.isSuccess -> {
                    val res = outcome.getOrThrow()
                    val result = JobResult(
                        jobId = job.jobId,
                        nodeId = nodeId,
                        ok = true,
                        content = res.text,
                        timings = Timings(res.loadMs, 0, res.transcribeMs, 0.0),
                        finishReason = "stop",
                        language = res.language,
                        audioMs = res.audioMs,
                    )
                    // Waits up to 5 s for the result to be flushed to the server.
                    link.publishFlushed(
                        Protocol.resultSubject(job.jobId),
                        Protocol.json.encodeToString(JobResult.serializer(), result),
                        Duration.ofSeconds(5)
                    )
                    log(NodeEvent.Level.INFO, "Job ${job.jobId} terminé : ${res.audioMs / 1000} s d’audio en ${res.transcribeMs} ms (rapport ${"%.2f".format(res.realTimeFactor)})", "job")
                    // Counted with 0 tokens and the total time since acceptance.
                    settingsRepo.addContribution(0, System.currentTimeMillis() - acceptedAt)
                    jobCounters = jobCounters.copy(
                        completed = jobCounters.completed + 1,
                        last = StateLastJob(
                            jobId = job.jobId, model = res.model,
                            promptTokens = 0, completionTokens = 0, tokensPerSec = 0.0,
                            totalMs = System.currentTimeMillis() - acceptedAt,
                            finishReason = if (abortRequested) "abort" else "stop"))
                }
                else -> {
                    // An abort is reported as "aborted"; otherwise the transcriber's error
                    // message, or "error".
                    val code = if (abortRequested) "aborted" else outcome.exceptionOrNull()?.message ?: "error"
                    publishFailure(job, code)
                    recordFailure(job, acceptedAt, code)
                }
            }
        } finally {
            // Le fichier du job est purgé sur toutes les sorties, erreurs comprises.
            mediaFetcher.purge(job.jobId)
        }
    }

    /**
     * Images are fetched one after another in part order; the first failure ends the whole batch.
     */
    private suspend fun fetchImages(job: ProtocolJob): Result<List<ByteArray>> {
        val s = settings ?: return Result.failure(IllegalStateException("bad_job"))
        return runCatching {
            job.imageParts.map { part ->
                val mediaId = part.mediaId ?: throw MediaFetchException("media_not_found")
                val file = mediaFetcher.fetch(s.coordinatorUrl, s.natsToken, job.jobId, mediaId)
                // Each file is read and deleted, then converted to JPEG bytes.
                val bytes = file.readBytes()
                file.delete()
                ImagePrep.jpegFromBytes(bytes)
            }
        }.recoverCatching { error ->
            if (error is CancellationException) throw error
            // A fetch error carrying its own code keeps it; otherwise classify by type
            val code = (error as? MediaFetchException)?.code
                ?: if (error is IOException) "media_unreachable" else "image_unreadable"
            // The code travels as the exception message, e.g. "media_too_large", and executer
            // publishes it as the reason.
            throw IllegalStateException(code)
        }
    }

    /**
     * Returns immediately if the node is not started.
     */
    suspend fun runJob(job: ProtocolJob) {
        val jobScope = scope ?: return
        val started = System.currentTimeMillis()
        // Cleared before each job so an abort raised for an earlier job does not stop this one.
        abortRequested = false
        // runningJob is set only after launch returns, so cancellers see the job for its whole
        // duration.
        val launched = jobScope.launch { runJobWork(job, started) }
        runningJob = launched
        launched.join()
        runningJob = null
    }

    /**
     * Runs [executer] out of reach of cancellation: cancelling [runningJob] (abort order, pause,
     * « Prêter » off, stop) raises [abortRequested], which stops the generation through
     * shouldStop, and the job still ends as executer ends it (its result with finish_reason
     * "abort", finishJob) before cancelAndJoin returns.
     */
    private suspend fun runJobWork(job: ProtocolJob, started: Long) {
        // executer runs in an async that ignores cancellation, so the job always reaches its own
        // end.
        val work = CoroutineScope(currentCoroutineContext() + NonCancellable).async { executer(job, started) }
        try {
            work.await()
        } catch (e: CancellationException) {
            // A cancellation raises the abort flag and then waits, without being cancellable, for
            // executer to finish before propagating.
            abortRequested = true
            withContext(NonCancellable) { work.await() }
            throw e
        }
    }

    // === Exécution job ===

    private suspend fun executer(job: ProtocolJob, acceptedAt: Long) {
        // BUSY and the current job are published before any work, so popLoop stops pulling and the
        // state report shows the job.
        setState(NodeState.BUSY)
        _ui.value = _ui.value.copy(currentJobId = job.jobId, currentGeneration = "")
        jobCounters = jobCounters.copy(current = StateCurrentJob(job.jobId, acceptedAt, 0))
        notifyStateChange()
        log(NodeEvent.Level.INFO, "Job ${job.jobId} accepté (modèle ${job.model})", "job")

        // Transcription : chemin dédié.
        if (job.isTranscription) {
            // Transcription jobs take their own path and skip model loading.
            runTranscriptionJob(job, acceptedAt)
            finishJob()
            return
        }

        // A job naming meilleurModelId is refused with "model_unavailable".
        if (job.model == settings?.meilleurModelId) {
            publishFailure(job, "model_unavailable")
            recordFailure(job, acceptedAt, "model_unavailable")
            finishJob()
            return
        }

        // Charge le modèle si nécessaire.
        if (engine.loadedModelId != job.model) {
            // The needed model is loaded on demand; a failure is reported as "load_failed".
            val ok = loadModel(job.model)
            if (!ok) {
                publishFailure(job, "load_failed")
                recordFailure(job, acceptedAt, "load_failed")
                finishJob()
                return
            }
            // loadModel leaves IDLE or PAUSED behind, so BUSY is set again.
            setState(NodeState.BUSY)
        }

        // === Vision (media) ===
        //
        // Si le job contient des images : prépare le projecteur puis récupère les octets.
        var images: List<ByteArray> = emptyList()
        if (job.imageParts.isNotEmpty()) {
            // The projector must load before images are fetched; its failure message becomes the
            // published reason.
            ensureProjector(job.model)
                .onFailure { failure ->
                    val reason = failure.message ?: "vision_unavailable"
                    publishFailure(job, reason)
                    recordFailure(job, acceptedAt, reason)
                    finishJob()
                    return
                }
            // The job's cache directory is purged right after fetching, whether it succeeded or
            // not.
            val fetched = fetchImages(job).also { mediaFetcher.purge(job.jobId) }
            if (fetched.isFailure) {
                val reason = fetched.exceptionOrNull()?.message ?: "image_unreadable"
                publishFailure(job, reason)
                recordFailure(job, acceptedAt, reason)
                finishJob()
                return
            }
            images = fetched.getOrThrow()
            log(NodeEvent.Level.INFO, "Job ${job.jobId} : ${images.size} image(s) reçue(s)", "job")
        }

        // Progress sequence number, shared by delta messages and the final done message.
        var seq = 0
        val accumulated = StringBuilder()

        // Envoi des deltas par lots (50 ms ou 50 caractères).
        val batchBuffer = StringBuilder()
        // Time of the last progress publish, read by the local flush.
        var lastFlushMs = System.currentTimeMillis()

        // Deadline absolue du job, vérifiée pendant la génération.
        val deadline = acceptedAt + job.deadlineMs
        // A mutable box written by shouldStop and read after generate returns.
        val deadlineHit = Ref.BooleanRef()

        // This local flush shadows the member flush: it publishes at 50 ms or 50 characters.
        // Example: after 20 ms with 60 characters buffered it publishes, after 20 ms with 10
        // characters it waits.
        suspend fun flush(force: Boolean) {
            if (batchBuffer.isEmpty()) return
            // Unforced, it waits until 50 ms have passed or 50 characters are buffered.
            if (!force && System.currentTimeMillis() - lastFlushMs < 50 && batchBuffer.length < 50) return
            // The text is copied and the buffer cleared before publishing, so new deltas start in
            // an empty buffer.
            val fraîchement = batchBuffer.toString()
            batchBuffer.setLength(0)
            val subject = Protocol.progressSubject(job.jobId)
            val payload = Protocol.json.encodeToString(Progress.serializer(),
                Progress(
                    jobId = job.jobId,
                    nodeId = nodeId,
                    seq = seq++,
                    delta = fraîchement,
                    done = false,
                )
            )
            link.publish(subject, payload)
            lastFlushMs = System.currentTimeMillis()
        }

        // The full text is always accumulated; deltas are buffered for streaming only when
        // job.stream is set.
        val generated = engine.generate(
            messages = job.messages,
            params = job.params,
            images = images,
            shouldStop = {
                if (abortRequested) {
                    true
                } else if (System.currentTimeMillis() > deadline) {
                    // Marks a deadline exit, which makes the generation stop.
                    deadlineHit.element = true; true
                } else false
            },
            onDelta = { piece ->
                accumulated.append(piece)
                if (job.stream) {
                    batchBuffer.append(piece)
                    flush(force = false)
                }
            },
        )
        // Sends whatever was still buffered, even at the deadline or on failure.
        flush(force = true)

        // A deadline exit publishes no result and no done marker, and is counted as requeued.
        if (deadlineHit.element) {
            log(NodeEvent.Level.WARN, "Job ${job.jobId} abandonné : deadline de ${job.deadlineMs}\u202fms dépassée", "job")
            // Counted as requeued, not as a failure.
            jobCounters = jobCounters.copy(requeued = jobCounters.requeued + 1)
            finishJob()
            return
        }
        generated.fold(
            onSuccess = { outcome ->
                if (job.stream) {
                    // Un delta vide signale la fin
                    link.publish(
                        subject = Protocol.progressSubject(job.jobId),
                        payload = Protocol.json.encodeToString(
                            Progress.serializer(),
                            Progress(
                                jobId = job.jobId,
                                nodeId = nodeId,
                                seq = seq++,
                                delta = "",
                                done = true,
                            )
                        )
                    )
                }

                val result = JobResult(
                    jobId = job.jobId,
                    nodeId = nodeId,
                    ok = true,
                    content = outcome.content,
                    usage = Usage(promptTokens = outcome.promptTokens, completionTokens = outcome.completionTokens),
                    timings = Timings(
                        loadMs = outcome.loadMs,
                        promptMs = outcome.promptMs,
                        genMs = outcome.genMs,
                        tokensPerSec = outcome.tokensPerSec,
                    ),
                    finishReason = if (abortRequested) "abort" else outcome.finishReason,
                )
                link.publishFlushed(
                    subject = Protocol.resultSubject(job.jobId),
                    payload = Protocol.json.encodeToString(JobResult.serializer(), result),
                    timeout = Duration.ofSeconds(5),
                )
                log(NodeEvent.Level.INFO, "Job ${job.jobId} terminé : ${outcome.completionTokens} tokens, ${"%.1f".format(outcome.tokensPerSec)} tok/s (${outcome.finishReason})", "job")

                val elapsedMs = System.currentTimeMillis() - acceptedAt
                settingsRepo.addContribution(tokens = outcome.completionTokens, workMs = elapsedMs)
                if (!abortRequested) {
                    // An aborted run gives a truncated throughput, so it is not reported to the
                    // slow-model detector.
                    noterDebitObserve(
                        modelId = job.model,
                        tokPerSec = outcome.tokensPerSec,
                        tokens = outcome.completionTokens,
                        finishReason = outcome.finishReason,
                    )
                }

                // Résumé du dernier job.
                val lastJob = StateLastJob(
                    jobId = job.jobId,
                    model = job.model,
                    promptTokens = outcome.promptTokens,
                    completionTokens = outcome.completionTokens,
                    tokensPerSec = outcome.tokensPerSec,
                    totalMs = System.currentTimeMillis() - acceptedAt,
                    finishReason = if (abortRequested) "abort" else outcome.finishReason,
                )
                jobCounters = jobCounters.copy(
                    completed = jobCounters.completed + 1,
                    last = lastJob,
                )
            },
            onFailure = { err ->
                val reason = err.message ?: "error"
                publishFailure(job, reason)
                recordFailure(job, acceptedAt, reason)
            }
        )

        // Every path of executer ends in finishJob, which clears the current job.
        finishJob()
    }


    /**
     * Writes to logcat, at error, warning or info level, and adds the line to the journal, which
     * both the screen and the log shipper read.
     */
    fun log(level: NodeEvent.Level, message: String, tag: String = "node") {
        when (level) {
            NodeEvent.Level.ERROR -> Log.e(TAG, message)
            NodeEvent.Level.WARN -> Log.w(TAG, message)
            else -> Log.i(TAG, message)
        }
        journal.add(NodeEvent(System.currentTimeMillis(), level, message, tag))
    }

    /**
     * Reacts only to changes between "a download exists" and "no download", not to every progress
     * update.
     */
    internal suspend fun downloadWatcher() {
        var lastActive = false
        modelStore.download.collect { download ->
            val active = download != null
            if (active != lastActive) {
                lastActive = active
                _ui.value = _ui.value.copy(downloadInProgress = active)
                // Re-sets the current state so observers of the UI flow see a change.
                setState(currentState())
                notifyStateChange()
            }
        }
    }

    /**
     * Publishes a report, then waits up to 60 s for a trigger; a trigger adds 400 ms so bursts
     * merge. Example: three changes within 100 ms lead to one report about 400 ms later.
     */
    internal suspend fun stateLoop() {
        val scope = scope ?: return
        while (scope.isActive) {
            publishState()
            // withTimeoutOrNull gives null once the 60 s heartbeat elapses, so a report is
            // published at least once a minute.
            val woken = withTimeoutOrNull(HEARTBEAT_MS) { awaitStateTrigger() }
            if (woken != null) delay(STATE_DEBOUNCE_MS) // debounce
        }
    }

    /**
     * Checks every 250 ms; a batch is due at 50 pending lines or 5 s after the last flush.
     */
    internal suspend fun logShipperLoop() {
        val scope = scope ?: return
        var lastFlushAt = System.currentTimeMillis()
        while (scope.isActive) {
            delay(250)
            val pending = journal.pendingCount.value
            // With nothing pending the timer restarts, so the 5 s count begins at the first new
            // line.
            if (pending == 0) { lastFlushAt = System.currentTimeMillis(); continue }
            val now = System.currentTimeMillis()
            val dueBySize = pending >= LOG_FLUSH_LINES
            // Example: 3 lines pending, last flush 6 s ago, so they are due by time.
            val dueByTime = now - lastFlushAt >= LOG_FLUSH_MS
            if (!dueBySize && !dueByTime) continue

            // Shipping is on until settings say otherwise.
            val logShipping = settings?.logShipping ?: true
            if (!logShipping) {
                // Shipping disabled: pending lines are discarded, but the screen journal keeps
                // them.
                journal.drain(Int.MAX_VALUE) // désactivé : on vide sans envoyer
                lastFlushAt = now
                continue
            }
            // Offline: the timer is not reset, so the lines are due as soon as the link returns.
            if (!link.isConnected) continue
            while (true) {
                if (journal.pendingCount.value <= 0 || !link.isConnected) break
                // At most 200 lines per message, oldest first, until the queue is empty or the
                // link drops.
                val batch = journal.drain(LOG_BATCH_MAX)
                if (batch.isEmpty()) break
                // A failed publish puts the batch back at the head of the queue in its order and
                // stops until the next pass.
                if (!publishLogs(batch)) {
                    journal.requeue(batch)
                    break
                }
            }
            lastFlushAt = now
        }
    }

    /**
     * False when encoding fails or the link reports a failed publish.
     */
    private fun publishLogs(batch: List<NodeEvent>): Boolean {
        val payload = runCatching {
            Protocol.json.encodeToString(
                LogBatch.serializer(),
                LogBatch(
                    nodeId = nodeId,
                    lines = batch.map { LogLine(it.timestamp, it.level.wire, it.tag, it.message) },
                )
            )
        }.getOrElse { return false }
        return link.publish(Protocol.logsSubject(nodeId), payload)
    }

    private suspend fun publishState() {
        // Nothing is published before start() has assigned the node id.
        if (nodeId.isBlank()) return
        modelStore.refresh()
        val tel = telemetryReader.read()
        // The current job's tokensSoFar is taken from the engine at build time.
        val report = runCatching {
            stateBuilder.build(
                nodeId = nodeId,
                settings = settings,
                snapshot = tel,
                engine = engine,
                modelStore = modelStore,
                link = link,
                runtime = runtimeCounters,
                jobs = jobCounters.copy(current = jobCounters.current?.copy(tokensSoFar = engine.currentTokenCount)),
                lastReject = lastReject,
                capability = capability,
            )
        }.getOrElse {
            // A build error is logged, and the previous report stays in place.
            log(NodeEvent.Level.WARN, "État non constructible : ${it.message}")
            return
        }
        // The local flow is updated even when offline.
        _state.value = report
        if (!link.isConnected) return
        val payload = runCatching { Protocol.json.encodeToString(NodeStateReport.serializer(), report) }
            .getOrElse {
                log(NodeEvent.Level.WARN, "État non sérialisable : ${it.message}")
                return
            }
        link.publish(Protocol.stateSubject(nodeId), payload)
    }

    /**
     * The UI flow holds the only copy of the node state.
     */
    private fun currentState(): NodeState = _ui.value.state

    private fun setState(state: NodeState) {
        _ui.value = _ui.value.copy(state = state)
    }

    /**
     * Returns to PAUSED if the setting is paused at this point, otherwise IDLE, and clears the
     * current job.
     */
    internal fun finishJob() {
        val wasPaused = settings?.paused == true
        _ui.value = _ui.value.copy(currentJobId = null, lastTokensPerSec = engine.lastTokensPerSec)
        jobCounters = jobCounters.copy(current = null)
        setState(if (wasPaused) NodeState.PAUSED else NodeState.IDLE)
        notifyStateChange()
    }

    /**
     * Copies link, model and chat flags into the UI, and brings the state in line with the paused
     * setting.
     */
    internal fun refreshUi() {
        val s = settings
        _ui.value = _ui.value.copy(
            linkState = link.state.value,
            loadedModel = engine.loadedModelId,
            localChatActive = localChatActive,
            state = when {
                // Paused while idle shows PAUSED; a BUSY job keeps BUSY until finishJob.
                s?.paused == true && _ui.value.state != NodeState.BUSY -> NodeState.PAUSED
                // Unpaused after PAUSED returns to IDLE; any other state is kept.
                _ui.value.state == NodeState.PAUSED && s?.paused == false -> NodeState.IDLE
                else -> _ui.value.state
            },
        )
    }

    /**
     * Never suspends; stateLoop publishes after its debounce delay.
     */
    fun notifyStateChange() {
        stateTrigger.trySend(Unit)
    }

    // Publishes the buffered text as progress, at most every 150 ms or once 240 chars are buffered, unless forced.
    private suspend fun flush(
        builder: StringBuilder,
        lastFlushAt: Ref.LongRef,
        job: ProtocolJob,
        seq: Ref.IntRef,
        force: Boolean,
    ) {
        if (builder.isEmpty()) return
        val now = System.currentTimeMillis()
        // Unforced, it waits until 150 ms have passed or 240 characters are buffered.
        if (!force && now - lastFlushAt.element < PROGRESS_FLUSH_MS && builder.length < PROGRESS_FLUSH_CHARS) return
        // For a non-streamed job the buffer is still cleared and the timer reset, but nothing is
        // sent.
        if (job.stream) {
            val progress = Progress(
                jobId = job.jobId,
                nodeId = nodeId,
                seq = seq.element++,
                delta = builder.toString(),
                done = false,
            )
            link.publish(
                Protocol.progressSubject(job.jobId),
                Protocol.json.encodeToString(Progress.serializer(), progress),
            )
        }
        builder.setLength(0)
        lastFlushAt.element = now
    }

    /**
     * Logs at ERROR and publishes a failed result whose error field is the code or message.
     */
    private suspend fun publishFailure(job: ProtocolJob, message: String) {
        log(NodeEvent.Level.ERROR, "Job ${job.jobId} en échec : $message", "job")
        val result = JobResult(
            jobId = job.jobId,
            nodeId = nodeId,
            ok = false,
            finishReason = "error",
            error = message,
        )
        // Waits up to 5 s for the failure to be flushed to the server.
        link.publishFlushed(
            Protocol.resultSubject(job.jobId),
            Protocol.json.encodeToString(JobResult.serializer(), result),
            timeout = Duration.ofSeconds(5),
        )
    }

    /**
     * Counts one failure; completionTokens is whatever count the engine holds at this moment.
     */
    private fun recordFailure(job: ProtocolJob, startedAt: Long, message: String) {
        jobCounters = jobCounters.copy(
            failed = jobCounters.failed + 1,
            last = StateLastJob(
                jobId = job.jobId,
                model = job.model,
                promptTokens = 0,
                completionTokens = engine.currentTokenCount,
                tokensPerSec = 0.0,
                totalMs = System.currentTimeMillis() - startedAt,
                finishReason = message,
            ),
        )
    }

    companion object {
        private const val TAG = "NodeController"
        /**
         * Maximum wait between two state reports when no change is notified.
         */
        private const val HEARTBEAT_MS = 60_000L
    }
}
