package space.lorleno.clusternode.node

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.MutableStateFlow
import space.lorleno.clusternode.data.NodeSettings
import space.lorleno.clusternode.data.NodeSettingsRepository
import space.lorleno.clusternode.data.Retrait
import space.lorleno.clusternode.enroll.NodeKeyStatusApi
import space.lorleno.clusternode.llama.LlamaEngine
import space.lorleno.clusternode.nats.NatsLink
import space.lorleno.clusternode.protocol.Protocol

// Cerveau du nœud — le chef d'orchestre du téléphone.
//
// Il relie le lien NATS, le statut de la clé de nœud et le moteur
// d'inférence, et publie un NodeUiState que l'écran observe.
//
// Cycles gérés :
//  - connexion avec réessai (backoff exponentiel 2 s → 60 s) : une coupure
//    ne fait que relancer un essai plus tard.
//  - refus d'autorisation : si le coordinateur indique la clé retirée ou
//    inconnue, le nœud est retiré et la boucle de connexion s'arrête.
//  - pause et mode « prêté » : les couper avorte le travail en cours.
//
// L'écran est rafraîchi toutes les 2 s tant que la boucle de connexion tourne.
class NodeController(
    private val settingsRepo: NodeSettingsRepository,
    internal val link: NatsLink,
    private val keyStatus: NodeKeyStatusApi,
    private val engine: LlamaEngine,
) {

    internal val _ui = MutableStateFlow(NodeUiState())
    internal var scope: CoroutineScope? = null
    internal var settings: NodeSettings? = null

    /**
     * Demande d'interruption coopérative du job en cours, levée quand le
     * téléphone n'est plus prêté ou que le nœud est mis en pause.
     */
    @Volatile
    private var abortRequested = false

    @Volatile
    private var runningJob: Job? = null

    /**
     * Arrêt propre : annule le travail encore en cours, coupe le lien,
     * libère la RAM du modèle, annule les tâches et vide l'écran.
     */
    suspend fun stop() {
        // 1. Coupe le travail en cours AVANT de libérer le backend.
        runningJob?.cancelAndJoin()
        runningJob = null
        link.disconnect()
        // 2. Rien ne tourne plus : libère la RAM du modèle.
        engine.unloadModel()
        // connectionLoop loops only while this Job is active, so this also ends it.
        scope?.coroutineContext?.get(Job)?.cancelAndJoin()
        scope = null
        _ui.value = NodeUiState()
    }

    /** Suit les réglages enregistrés et les garde à jour pour le nœud. */
    internal suspend fun settingsWatcher() {
        settingsRepo.settings.collect {
            settings = it
            refreshUi()
        }
    }

    /** Interrupteur du mode « prêté ». */
    suspend fun setPret(pret: Boolean) {
        settingsRepo.setPret(pret)
        // Si on coupe ce qui tournait, on avorte aussi l'éventuel travail en
        // cours : sinon il se terminerait quand même. Voir `abortRequested`.
        if (!pret) {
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
        notifyStateChange()
        refreshUi()
    }

    /** Mise en pause explicite du nœud. */
    suspend fun setPaused(paused: Boolean) {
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
        // Without a scope, stop() has run or start never happened, so there is nothing to drive.
        val appScope = scope ?: return
        var backoffMs = 2_000L
        while (appScope.isActive) {
            // Read once per turn, because settingsWatcher may replace the field meanwhile.
            val vps = settings
            // No settings, a withdrawn node or a live link leaves only the 2 s UI refresh.
            if (vps != null && vps.retrait == null && !link.isConnected) {
                val outcome = link.connect(vps.natsUrl, vps.natsToken)
                if (outcome.isSuccess) {
                    // A success resets the backoff, so the next outage starts again at 2 s.
                    backoffMs = 2_000L
                    subscribeControl()
                } else {
                    // True means the node was withdrawn, so the loop ends for good. False falls
                    // through to a retry.
                    if (refusDeCle(vps)) return
                    log(
                        NodeEvent.Level.WARN,
                        "Connexion impossible (${link.lastError.value}) — nouvel essai dans ${backoffMs / 1000} s",
                        "nats",
                    )
                    delay(backoffMs)
                    // The delay doubles after each failure and is capped at one minute: 2, 4, 8,
                    // 16, 32, then 60 s.
                    backoffMs = (backoffMs * 2).coerceAtMost(60_000L)
                    // The backoff delay already waited, so the 2 s refresh is skipped.
                    continue
                }
            }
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
        // A missing error counts as empty, which never counts as a refusal.
        val detail = link.lastError.value.orEmpty()
        // Only an authorization refusal justifies asking the coordinator. Every other error just
        // retries.
        if (!detail.contains("Authorization Violation")) return false
        // Without a key that can be derived from the token, the refusal stays reversible.
        val key = Protocol.nodeKeyOf(cfg.natsToken) ?: return false
        val status = keyStatus.check(cfg.coordinatorUrl, key)
        log(
            NodeEvent.Level.INFO,
            "Connexion refusée : état de la clé de nœud selon le coordinateur — ${status?.status ?: "pas de réponse"}",
            "nats",
        )
        // A null status means the coordinator did not answer. That counts as reversible.
        when (status?.status) {
            "revoked" -> retirer(Retrait.RETIRE)
            "unknown" -> retirer(Retrait.INCONNU)
            else -> return false
        }
        return true
    }
}
