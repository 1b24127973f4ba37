package space.lorleno.clusternode.node

import android.content.Context
import android.util.Log
import java.time.Duration
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import space.lorleno.clusternode.data.DownloadState
import space.lorleno.clusternode.data.ModelStore
import space.lorleno.clusternode.data.NodeSettings
import space.lorleno.clusternode.data.SettingsStore
import space.lorleno.clusternode.llama.LlamaEngine
import space.lorleno.clusternode.nats.CertStore
import space.lorleno.clusternode.nats.NatsLink
import space.lorleno.clusternode.protocol.Job
import space.lorleno.clusternode.protocol.JobResult
import space.lorleno.clusternode.protocol.LogBatch
import space.lorleno.clusternode.protocol.LogLine
import space.lorleno.clusternode.protocol.NodeCapability
import space.lorleno.clusternode.protocol.NodeState
import space.lorleno.clusternode.protocol.NodeStateReport
import space.lorleno.clusternode.protocol.Progress
import space.lorleno.clusternode.protocol.Protocol
import space.lorleno.clusternode.protocol.StateLastJob
import space.lorleno.clusternode.protocol.StateReject
import space.lorleno.clusternode.telemetry.TelemetryReader

class NodeController(
    private val context: Context,
    private val store: SettingsStore,
    certStore: CertStore,
) {
    @Volatile private var capability: NodeCapability? = null
    @Volatile private var lastReject: StateReject? = null
    @Volatile private var localChatActive = false
    internal var scope: CoroutineScope? = null
    internal var settings: NodeSettings? = null

    private val modelStore = ModelStore(context, store)
    private val telemetryReader = TelemetryReader(context, modelStore, store::batteryThreshold)
    internal val link = NatsLink(context, certStore) { cfg ->
        log(NodeEvent.Level.INFO, "NATS : CA épinglée ${if (cfg.caFingerprintSha256 != null) "OUI" else "NON"} (${cfg.host})", "tls")
    }
    private val engine = LlamaEngine()
    private val stateBuilder = NodeStateBuilder(context)

    internal val _ui = MutableStateFlow(NodeUiState())

    private val journal = NodeJournal()
    private val _state = MutableStateFlow(NodeStateReport())

    /**
     * Conflated, so any number of triggers before the state loop wakes collapse into one pending
     * wake-up.
     */
    internal val stateTrigger = Channel<Unit>(Channel.CONFLATED)
    @Volatile private var runtimeCounters = RuntimeCounters()
    @Volatile private var jobCounters = JobCounters()
    private var nodeId = ""

    fun log(level: NodeEvent.Level, message: String, tag: String = "node") {
        when (level) {
            NodeEvent.Level.ERROR -> Log.e(TAG, message)
            NodeEvent.Level.WARN -> Log.w(TAG, message)
            else -> Log.i(TAG, message)
        }
        journal.add(NodeEvent(System.currentTimeMillis(), level, message, tag))
    }

    internal suspend fun downloadWatcher() {
        var lastActive = false
        modelStore.download.collect { download ->
            val active = download.state == DownloadState.DOWNLOADING
            if (active != lastActive) {
                lastActive = active
                _ui.value = _ui.value.copy(downloadInProgress = active)
                setState(currentState())
                notifyStateChange()
            }
        }
    }

    internal suspend fun stateLoop() {
        val scope = scope ?: return
        while (scope.isActive) {
            publishState()
            // A report goes out at least every HEARTBEAT_MS (60 s), and sooner when
            // notifyStateChange fires.
            val woken = withTimeoutOrNull(HEARTBEAT_MS) { stateTrigger.receive() }
            // Waits 400 ms after a wake-up so a burst of changes yields one report rather than
            // several.
            if (woken != null) delay(400) // debounce
        }
    }

    internal suspend fun logShipperLoop() {
        val scope = scope ?: return
        var lastFlushAt = System.currentTimeMillis()
        while (scope.isActive) {
            delay(250)
            val pending = journal.pendingCount.value
            // With nothing pending the timer keeps resetting, so the 5 s limit counts roughly from
            // when lines start arriving.
            if (pending == 0) { lastFlushAt = System.currentTimeMillis(); continue }
            val now = System.currentTimeMillis()
            // Ships at 50 pending lines, or after 5 s, whichever comes first. For example, 12
            // lines wait until 5000 ms have passed.
            val dueBySize = pending >= 50
            val dueByTime = now - lastFlushAt >= 5000
            if (!dueBySize && !dueByTime) continue

            val logShipping = settings?.logShipping ?: true
            if (!logShipping) {
                // Shipping is off, so the backlog is discarded and does not pile up.
                journal.drain(Int.MAX_VALUE) // désactivé : on vide sans envoyer
                lastFlushAt = now
                continue
            }
            // While offline, lines stay queued and lastFlushAt is left alone, so the backlog ships
            // on the first pass after reconnecting.
            if (!link.isConnected) continue
            while (true) {
                if (journal.pendingCount.value <= 0 || !link.isConnected) break
                // Sends at most 200 lines per message. A 450-line backlog goes out as 200, 200 and
                // 50.
                val batch = journal.drain(200)
                if (batch.isEmpty()) break
                if (!publishLogs(batch)) {
                    // A failed batch goes back in the queue and the round stops, so lines are
                    // retried on a later pass instead of being dropped.
                    journal.requeue(batch)
                    break
                }
            }
            lastFlushAt = now
        }
    }

    private fun publishLogs(batch: List<NodeEvent>): Boolean {
        // An encoding error counts as a failed publish, so the caller requeues the batch.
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
        // Nothing is built or sent until a node id is set.
        if (nodeId.isBlank()) return
        modelStore.refresh()
        val tel = telemetryReader.read()
        val report = runCatching {
            stateBuilder.build(
                nodeId = nodeId,
                settings = settings,
                telemetry = tel,
                engine = engine,
                modelStore = modelStore,
                link = link,
                runtime = runtimeCounters,
                jobs = jobCounters.copy(current = jobCounters.current?.copy(tokenCount = engine.currentTokenCount)),
                lastReject = lastReject,
                capability = capability,
            )
        }.getOrElse {
            log(NodeEvent.Level.WARN, "État non constructible : ${it.message}")
            return
        }
        // The local report is updated even when offline. Only the network publish needs a
        // connection.
        _state.value = report
        if (!link.isConnected) return
        val payload = runCatching { Protocol.json.encodeToString(NodeStateReport.serializer(), report) }
            .getOrElse {
                log(NodeEvent.Level.WARN, "État non sérialisable : ${it.message}")
                return
            }
        link.publish(Protocol.stateSubject(nodeId), payload)
    }

    private fun currentState(): NodeState = _ui.value.state

    private fun setState(state: NodeState) {
        _ui.value = _ui.value.copy(state = state)
    }

    /**
     * A node paused during a job returns to PAUSED, not IDLE.
     */
    internal fun finishJob() {
        val wasPaused = settings?.paused == true
        _ui.value = _ui.value.copy(currentJob = null, tokensPerSec = engine.lastTokensPerSec)
        jobCounters = jobCounters.copy(current = null)
        setState(if (wasPaused) NodeState.PAUSED else NodeState.IDLE)
        notifyStateChange()
    }

    internal fun refreshUi() {
        val s = settings
        _ui.value = _ui.value.copy(
            linkState = link.state.value,
            loadedModelId = engine.loadedModelId,
            localChatActive = localChatActive,
            state = when {
                // Pausing never overrides BUSY. A running job keeps its state until finishJob.
                s?.paused == true && _ui.value.state != NodeState.BUSY -> NodeState.PAUSED
                // Only an explicit unpause (false) leaves PAUSED. Null settings keep the current
                // state.
                _ui.value.state == NodeState.PAUSED && s?.paused == false -> NodeState.IDLE
                else -> _ui.value.state
            },
        )
    }

    fun notifyStateChange() {
        stateTrigger.trySend(Unit)
    }

    // Publishes the buffered text as progress, at most every 150 ms or once 240 chars are buffered, unless forced.
    private suspend fun flush(
        builder: StringBuilder,
        lastFlushAt: Ref.LongRef,
        job: Job,
        seq: Ref.IntRef,
        force: Boolean,
    ) {
        // An empty buffer is never published, even when forced, so no empty progress messages go
        // out.
        if (builder.isEmpty()) return
        val now = System.currentTimeMillis()
        if (!force && now - lastFlushAt.element < 150L && builder.length < 240) return
        // Non-streaming jobs still clear the buffer and reset the timer, so buffered text never
        // grows past one window.
        if (job.stream) {
            val progress = Progress(
                jobId = job.jobId,
                nodeId = nodeId,
                seq = seq.element++,
                text = builder.toString(),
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

    private suspend fun publishFailure(job: Job, message: String) {
        log(NodeEvent.Level.ERROR, "Job ${job.jobId} en échec : $message", "job")
        val result = JobResult(
            jobId = job.jobId,
            nodeId = nodeId,
            success = false,
            finishReason = "error",
            errorMessage = message,
        )
        // Waits up to 5 s for the failure result to be flushed, so the error reply is not lost to
        // a quick teardown.
        link.publishFlushed(
            Protocol.resultSubject(job.jobId),
            Protocol.json.encodeToString(JobResult.serializer(), result),
            timeout = Duration.ofSeconds(5),
        )
    }

    private fun recordFailure(job: Job, startedAt: Long, message: String) {
        jobCounters = jobCounters.copy(
            failed = jobCounters.failed + 1,
            last = StateLastJob(
                job = job.jobId,
                model = job.model,
                promptTokens = 0,
                completionTokens = engine.currentTokenCount,
                tokensPerSec = 0.0,
                durationMs = System.currentTimeMillis() - startedAt,
                finishReason = message,
            ),
        )
    }

    companion object {
        private const val TAG = "NodeController"
        private const val HEARTBEAT_MS = 60_000L
    }
}
