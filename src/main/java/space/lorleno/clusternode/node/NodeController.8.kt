package space.lorleno.clusternode.node

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import space.lorleno.clusternode.data.NodeSettings
import space.lorleno.clusternode.llama.LlamaEngine
import space.lorleno.clusternode.nats.LinkState
import space.lorleno.clusternode.nats.NatsLink
import space.lorleno.clusternode.protocol.Protocol
import space.lorleno.clusternode.protocol.Telemetry
import space.lorleno.clusternode.telemetry.DeviceSnapshot
import space.lorleno.clusternode.telemetry.TelemetryReader

class NodeController(
    private val telemetryReader: TelemetryReader,
    internal val link: NatsLink,
    private val engine: LlamaEngine,
) {

    @Volatile private var calibrating = false
    private var lastLoggedBatteryTemp: Int? = null
    private var lastLoggedCharging: Boolean? = null
    private var lastLoggedLink: LinkState? = null
    private var lastLoggedThermal: Int? = null
    private var lastLoggedVeto: String? = null
    @Volatile private var localChatActive = false
    /**
     * Volatile because withLocalChatPriority polls it from another coroutine.
     */
    @Volatile private var runningJob: Job? = null
    internal var scope: CoroutineScope? = null
    internal var settings: NodeSettings? = null
    internal val _ui = MutableStateFlow(NodeUiState())
    private var nodeId: String = ""

    /**
     * Boucle de télémétrie : publie la télémétrie toutes les 10 s tant que le scope est actif.
     */
    private suspend fun telemetryLoop() {
        // Without a scope the loop returns at once and publishes nothing.
        val s = scope ?: return
        // The first publish is immediate. Each cycle lasts 10 s plus the time publishTelemetry
        // takes.
        while (s.isActive) {
            publishTelemetry()
            delay(10_000L)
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
        battery = snap.batteryPct,
        charging = snap.charging,
        thermalStatus = snap.thermalStatus,
        batTemp = snap.batteryTempC,
        socTemp = snap.socTempC,
        cpu = snap.cpuLoad,
        ramFreeMb = snap.ramFreeMb,
        network = snap.network,
        screenOn = snap.screenOn,
        model = engine.loadedModelId?.let { if (it == settings?.meilleurModelId) settings?.selectedModelId else it },
        activeTaskId = _ui.value.currentJobId,
        tokPerSec = engine.lastTokensPerSec,
    )

    /**
     * Journalise les seules TRANSITIONS notables observées à chaque cycle de télémétrie
     * (discrétion : jamais une ligne périodique qui inonderait le journal).
     */
    // ───── Journal : seules les TRANSITIONS notables sont notées (discrétion) ─────
    private fun noteTransitions(snap: DeviceSnapshot, veto: String?) {
        // Every lastLogged field starts null, so the first cycle logs link, charging and thermal
        // state. The veto is logged at first only when non-null.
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
            // The temperature is truncated to a whole degree, so 39.2 and 39.8 are the same level.
            // Below 39 the level is stored without logging, so a cool-down under 39 leaves no
            // line. WARN needs level 43, since 42.x gives 42, which is not > 42.0.
            if (lastLoggedBatteryTemp == null || palier != lastLoggedBatteryTemp) {
                lastLoggedBatteryTemp = palier
                if (palier >= 39) {
                    log(
                        if (palier > 42.0) NodeEvent.Level.WARN else NodeEvent.Level.INFO,
                        "Batterie à %.1f °C (seuil %.0f °C)".format(t, 42.0),
                        "telemetry",
                    )
                }
            }
        }
        // Capacité à travailler changée (self-veto).
        if (veto != lastLoggedVeto) {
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
        val snap = telemetryReader.read()
        val veto = selfVeto(snap)
        noteTransitions(snap, veto)
        _ui.value = _ui.value.copy(
            linkState = link.state.value,
            loadedModelId = engine.loadedModelId,
            tokensPerSec = engine.lastTokensPerSec,
            snapshot = snap,
            veto = veto,
        )
        // UI state is refreshed even while disconnected. Telemetry missed while disconnected is
        // dropped, not queued.
        if (!link.isConnected()) return
        val json = Protocol.json.encodeToString(Telemetry.serializer(), buildTelemetry(snap))
        link.publish(Protocol.telemetrySubject(nodeId), json)
    }

    /**
     * Auto-veto local : `null` si le nœud peut accepter du travail, sinon la raison.
     */
    // ───── Auto-veto local ─────
    private fun selfVeto(snap: DeviceSnapshot): String? {
        // The first matching rule wins, so only one reason is reported and the order decides
        // which.
        val s = settings ?: return "Réglages non chargés"
        if (s.paused) return "N\u0153ud en pause"
        // Une conversation locale occupe le moteur.
        if (localChatActive) return "Conversation en cours sur cet appareil"
        if (!engine.isNativeAvailable()) return "Moteur d\u2019inf\u00e9rence indisponible"
        if (engine.loadedModelId == null) return "Aucun modèle chargé"
        if (s.requireCharging && !snap.charging) return "Sur batterie \u2014 le n\u0153ud ne travaille que branch\u00e9"
        // Charging lifts the minimum-battery rule.
        if (snap.batteryPct < s.minBatteryPct && !snap.charging)
            return "Batterie à ${snap.batteryPct} % (seuil ${s.minBatteryPct} %)"
        if (calibrating) return "Calibration en cours"
        // Thermique — seuil dur : ne jamais travailler sous statut thermique 3 et plus, quel que
        // soit le réglage de l'utilisateur.
        if (snap.thermalStatus >= 3)
            return "Statut thermique ${snap.thermalStatus} (sévère)"
        // Thermique — le réglage maxBatteryTempC s'applique MAIS est PLAFONNÉ à 42 °C.
        val effMaxBat = minOf(s.maxBatteryTempC, 42.0)
        snap.batteryTempC?.let {
            // Strictly greater: exactly the limit is still allowed.
            if (it > effMaxBat) return "Batterie \u00e0 ${"%.1f".format(it)} \u00b0C (seuil ${effMaxBat.toInt()}\u202f\u00b0C)"
        }
        // Thermique — veto DUR sur le SoC, non réglable.
        snap.socTempC?.let { if (it > 45.0) return "SoC à %.1f °C".format(it) }
        // Réseau : aucun travail sans réseau, ni sur données mobiles si elles ne sont pas autorisées.
        if (snap.network == "none") return "Aucun réseau"
        // Only the exact values "none" and "cellular" are blocked. Any other network value passes.
        if (snap.network == "cellular" && !s.allowMobileData)
            return "Données mobiles non autorisées"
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
        // Raised before the wait loop, so any telemetry cycle during the wait already reports this
        // veto and the node refuses new fleet work instead of taking a job just after the current
        // one ends.
        localChatActive = true
        refreshUi()
        notifyStateChange()
        // Rate read before the chat. A different value afterwards is taken as proof that the
        // engine generated during block. A chat measuring exactly the same rate starts no
        // measurement.
        val tokensAvant = engine.lastTokensPerSec
        var attendu = false
        return try {
            // A null or finished runningJob skips the wait. Otherwise it is polled every 250 ms,
            // and onWaiting fires at most once.
            while (runningJob?.isActive == true) {
                if (!attendu) { attendu = true; onWaiting("Un travail du parc se termine sur cet appareil\u2026") }
                delay(250)
            }
            block()
        } finally {
            // Runs on exceptions and cancellation too, from either onWaiting or block, so the veto
            // is never left on.
            localChatActive = false
            refreshUi()
            notifyStateChange()
            // Le chat a fait tourner l'engine : relance la mesure du débit en arrière-plan.
            val tokensApres = engine.lastTokensPerSec
            val modele = engine.loadedModelId
            val nbTokens = engine.currentTokenCount
            if (modele != null && tokensApres > 0.0 && tokensApres != tokensAvant) {
                // Nothing is launched while scope is null. The measurement runs detached and does
                // not delay this return.
                scope?.launch { mesurerPuisDeclencherExamen(modele, tokensApres, nbTokens) }
            }
        }
    }

}
