package space.lorleno.clusternode.node

import android.content.Context
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import space.lorleno.clusternode.audio.TranscriptionEngine
import space.lorleno.clusternode.data.MediaModelStore
import space.lorleno.clusternode.data.ModelCatalogRepository
import space.lorleno.clusternode.data.ModelStore
import space.lorleno.clusternode.data.NodeSettings
import space.lorleno.clusternode.data.NodeSettingsRepository
import space.lorleno.clusternode.enroll.NodeKeyStatusApi
import space.lorleno.clusternode.llama.LlamaEngine
import space.lorleno.clusternode.nats.LinkState
import space.lorleno.clusternode.nats.NatsLink
import space.lorleno.clusternode.profile.DeviceProfiler
import space.lorleno.clusternode.profile.ModelPrediction
import space.lorleno.clusternode.protocol.DeviceProfile
import space.lorleno.clusternode.protocol.NodeCapability
import space.lorleno.clusternode.protocol.NodeStateReport
import space.lorleno.clusternode.protocol.StateReject
import space.lorleno.clusternode.telemetry.TelemetryReader

/**
 * Contrôleur du nœud : état partagé et séquence de démarrage.
 */
class NodeController(
    private val context: Context,
    private val settingsRepo: NodeSettingsRepository,
    val modelStore: ModelStore,
    private val modelCatalog: ModelCatalogRepository? = null,
) {
    private val telemetryReader = TelemetryReader(context)
    private val link = NatsLink()
    private val keyStatus = NodeKeyStatusApi()
    val engine = LlamaEngine()
    val media = MediaModelStore(context, modelStore)
    val transcriber = TranscriptionEngine()
    private val mediaFetcher = MediaFetcher(File(context.filesDir, "job-media"))
    private val stateBuilder = NodeStateBuilder(context, telemetryReader)
    private val calibrator = Calibrator(settingsRepo)
    private val rattrapage = RattrapageDebit(ModelPrediction.Usage.ASSISTANT.floorTokPerSec)
    private val profiler = DeviceProfiler(context)

    private val _ui = MutableStateFlow(NodeUiState())
    val ui = _ui.asStateFlow()
    val journal = NodeJournal()
    val events = journal.events

    private val _state = MutableStateFlow<NodeStateReport?>(null)
    val state = _state.asStateFlow()

    /**
     * Conflated, so several triggers sent before the consumer runs collapse into one, and sending
     * never suspends.
     */
    private val stateTrigger = Channel<Unit>(Channel.CONFLATED)

    /** Pour les logs de transition de télémétrie (pas de spam à chaque émission). */
    private var lastLoggedLink: LinkState? = null
    private var lastLoggedCharging: Boolean? = null
    private var lastLoggedThermal: Int? = null
    private var lastLoggedBatteryTemp: Int? = null
    private var lastLoggedVeto: String? = null
    private var lastLoggedPopReason: String? = null
    @Volatile private var lastReject: StateReject? = null
    @Volatile private var capability: NodeCapability? = null
    var deviceProfile: DeviceProfile? = null
        private set
    private var profiling = false
    @Volatile
    private var runningJob: Job? = null
    @Volatile
    private var localChatActive = false

    @Volatile
    private var rattrapageEnCours = false

    // ── Compteurs ─────────────────────────────────────────────────
    @Volatile
    private var runtimeCounters = RuntimeCounters()
    @Volatile
    private var jobCounters = JobCounters()
    @Volatile private var calibrating = false
    @Volatile private var abortRequested = false

    private var scope: CoroutineScope? = null
    private var nodeId: String = ""

    private lateinit var settings: NodeSettings

    /** Intervalle de pop actuel, 3 s au démarrage. */
    @Volatile private var popIntervalMs: Long = 3_000

    @Volatile private var dernierEssaiChargement = 0L

    suspend fun start(parentScope: CoroutineScope) {
        // A second call returns at once while a scope exists, so loops are not launched twice.
        if (scope != null) return
        // The SupervisorJob keeps a failure in one launched loop from cancelling the other loops.
        val s = CoroutineScope(parentScope.coroutineContext + SupervisorJob())
        scope = s
        nodeId = settingsRepo.ensureNodeId()
        // Settings are read once here; later changes are not seen by this sequence. The catalog
        // gets the context size and excluded models before the stores are refreshed.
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
        // Counted on every start, and sinceMs marks the start of this session.
        val starts = settingsRepo.incrementServiceStarts().toInt()
        runtimeCounters = RuntimeCounters(sinceMs = now, serviceStarts24h = starts)

        // Journal : identité + télémétrie, avant qu'un serveur soit trouvé.
        log(NodeEvent.Level.INFO, "Nœud $nodeId démarré", "service")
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
        // With no stored profile, the catalog and UI keep their current profile values.
        deviceProfile?.let { p ->
            modelCatalog?.deviceProfile = p
            _ui.value = _ui.value.copy(deviceProfile = p)
            // Uses the default locale, so 12.34 becomes "12.3 Go/s", or "12,3 Go/s" under a French
            // locale.
            val bw = p.memBandwidthGBs?.let { "%.1f Go/s".format(it) } ?: "bande passante non mesurée"
            val gf = p.computeGFLOPS?.let { "%.1f GFLOPS".format(it) } ?: "calcul non mesuré"
            log(NodeEvent.Level.INFO, "Profil connu : $bw, $gf", "llama")
        }
        // Calibration persistée.
        val record = calibrator.load()
        modelCatalog?.calibration = record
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
        // Unlike the profile, this is always written, so a missing calibration sets the UI
        // capability to null.
        _ui.value = _ui.value.copy(capability = capability)

        // Crash précédent éventuel.
        CrashRecorder.lastCrash?.let { crash ->
            log(NodeEvent.Level.ERROR, "Crash précédent (${java.util.Date(crash.ts)}) : ${crash.message}", "service")
        }

        // Moteur : initialisation, puis backends disponibles.
        engine.init(context)
        log(
            NodeEvent.Level.INFO,
            "Backends d’inférence : " + engine.backends.joinToString(", "),
            "llama",
        )
        // This is logged only; startup continues and every loop is still launched.
        if (!engine.isNativeAvailable) {
            log(NodeEvent.Level.ERROR, "Moteur natif indisponible : aucune génération possible", "llama")
        }

        // Registered before the loops start, and runs in this scope on each connection the link
        // reports.
        link.setOnConnected { s.launch { registerOnce() } }
        // The loops are launched only after identity, settings, profile, calibration and engine
        // are set up.
        s.launch { boucleProgress() }
        s.launch { boucleTelemetrie() }
        s.launch { poperOnly() }
        s.launch { coordinateur() }
        s.launch { serviceJobs() }
        s.launch { livraisons() }
        s.launch { rawGrants() }
        s.launch { suiviClotures() }
    }

}
