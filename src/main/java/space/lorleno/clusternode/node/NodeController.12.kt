package space.lorleno.clusternode.node

import java.time.Duration
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.MutableStateFlow
import space.lorleno.clusternode.data.NodeSettings
import space.lorleno.clusternode.data.NodeSettingsRepository
import space.lorleno.clusternode.llama.LlamaEngine
import space.lorleno.clusternode.nats.NatsLink
import space.lorleno.clusternode.protocol.Job
import space.lorleno.clusternode.protocol.JobResult
import space.lorleno.clusternode.protocol.NodeState
import space.lorleno.clusternode.protocol.Progress
import space.lorleno.clusternode.protocol.Protocol
import space.lorleno.clusternode.protocol.StateCurrentJob
import space.lorleno.clusternode.protocol.StateLastJob
import space.lorleno.clusternode.protocol.Timings
import space.lorleno.clusternode.protocol.Usage

class NodeController(
    private val settingsRepo: NodeSettingsRepository,
    private val engine: LlamaEngine,
    private val link: NatsLink,
) {
    private val mediaFetcher = MediaFetcher()

    var settings: NodeSettings? = null
        private set
    private val _ui = MutableStateFlow(NodeUiState())

    /**
     * Volatile, so a change made outside this call is seen by the shouldStop callback during
     * generation.
     */
    @Volatile
    private var abortRequested = false

    @Volatile
    private var jobCounters = JobCounters()

    private var nodeId: String = ""

    // === Exécution job ===

    private suspend fun executer(job: Job, acceptedAt: Long) {
        setState(NodeState.BUSY)
        _ui.value = _ui.value.copy(currentJobId = job.jobId, currentModelLabel = "")
        // The current job's counter starts at 0. The whole jobCounters object is replaced by copy,
        // never changed in place.
        jobCounters = jobCounters.copy(currentJob = StateCurrentJob(job.jobId, acceptedAt, 0))
        notifyStateChange()
        log(NodeEvent.Level.INFO, "Job ${job.jobId} accepté (modèle ${job.model})", "job")

        // Transcription : chemin dédié.
        if (job.isTranscription) {
            // Transcription jobs return here, so the model, vision and streaming steps never apply
            // to them.
            runTranscriptionJob(job, acceptedAt)
            finishJob()
            return
        }

        // A job naming the settings' meilleurModelId is refused as model_unavailable before any
        // load is tried.
        if (job.model == settings?.meilleurModelId) {
            publishFailure(job, "model_unavailable")
            recordFailure(job, acceptedAt, "model_unavailable")
            finishJob()
            return
        }

        // Charge le modèle si nécessaire.
        if (engine.loadedModelId != job.model) {
            val ok = loadModel(job.model)
            if (!ok) {
                publishFailure(job, "load_failed")
                recordFailure(job, acceptedAt, "load_failed")
                finishJob()
                return
            }
            setState(NodeState.BUSY)
        }

        // === Vision (media) ===
        //
        // Si le job contient des images : prépare le projecteur puis récupère les octets.
        var images: List<ByteArray> = emptyList()
        if (job.imageParts.isNotEmpty()) {
            ensureProjector(job.model)
                .onFailure { failure ->
                    val reason = failure.message ?: "vision_unavailable"
                    publishFailure(job, reason)
                    recordFailure(job, acceptedAt, reason)
                    finishJob()
                    // This return leaves executer itself, skipping the fetch and generation.
                    return
                }
            // The purge runs before the failure check, so fetched media is dropped whether reading
            // succeeded or not.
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

        var seq = 0
        val accumulated = StringBuilder()

        // Envoi des deltas par lots (50 ms ou 50 caractères).
        val batchBuffer = StringBuilder()
        // The first 50 ms window counts from job acceptance handling, not from the first token.
        var lastFlushMs = System.currentTimeMillis()

        // Deadline absolue du job, vérifiée pendant la génération.
        val deadline = acceptedAt + job.deadlineMs
        val deadlineHit = Ref.BooleanRef()

        suspend fun flush(force: Boolean) {
            if (batchBuffer.isEmpty()) return
            // Sends only when forced, when 50 ms have passed since the last send, or when the
            // buffer holds 50 characters. For example, 30 characters after 20 ms are held, and 30
            // characters after 60 ms are sent.
            if (!force && System.currentTimeMillis() - lastFlushMs < 50 && batchBuffer.length < 50) return
            val fraîchement = batchBuffer.toString()
            batchBuffer.setLength(0)
            val subject = Protocol.progressSubject(job.jobId)
            val payload = Protocol.json.encodeToString(Progress.serializer(),
                Progress(
                    job_id = job.jobId,
                    worker = nodeId,
                    seq = seq++,
                    delta = fraîchement,
                )
            )
            link.publish(subject, payload)
            lastFlushMs = System.currentTimeMillis()
        }

        val generated = engine.generate(
            messages = job.messages,
            params = job.params,
            images = images,
            shouldStop = {
                if (abortRequested) {
                    true
                } else if (System.currentTimeMillis() > deadline) {
                    // Only the deadline sets this flag. An abort stops generation with the flag
                    // false, so the result is still published, with finish_reason "abort".
                    deadlineHit.element = true; true
                } else false
            },
            onToken = { piece ->
                accumulated.append(piece)
                if (job.stream) {
                    batchBuffer.append(piece)
                    flush(force = false)
                }
            },
        )
        // The forced flush sends any tail still in the buffer before the done marker, the result
        // or the deadline return.
        flush(force = true)

        // A deadline stop publishes neither a result nor a failure. The run is counted as
        // requeued.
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
                                job_id = job.jobId,
                                worker = nodeId,
                                seq = seq++,
                                delta = "",
                                done = true,
                            )
                        )
                    )
                }

                val result = JobResult(
                    job_id = job.jobId,
                    worker = nodeId,
                    ok = true,
                    content = outcome.content,
                    usage = Usage(prompt_tokens = outcome.promptTokens, completion_tokens = outcome.completionTokens),
                    timings = Timings(
                        load_ms = outcome.loadMs,
                        prompt_ms = outcome.promptMs,
                        gen_ms = outcome.genMs,
                        tokens_per_sec = outcome.tokensPerSec,
                    ),
                    finish_reason = if (abortRequested) "abort" else outcome.finishReason,
                )
                link.publishFlushed(
                    subject = Protocol.resultSubject(job.jobId),
                    payload = Protocol.json.encodeToString(JobResult.serializer(), result),
                    timeout = Duration.ofSeconds(5),
                )
                log(NodeEvent.Level.INFO, "Job ${job.jobId} terminé : ${outcome.completionTokens} tokens, ${"%.1f".format(outcome.tokensPerSec)} tok/s (${outcome.finishReason})", "job")

                val elapsedMs = System.currentTimeMillis() - acceptedAt
                settingsRepo.addContribution(tokens = outcome.completionTokens, cpuMs = elapsedMs)
                if (!abortRequested) {
                    // Throughput is recorded only for runs that were not aborted, so a cut-short
                    // rate is not stored.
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
                    durationMs = System.currentTimeMillis() - acceptedAt,
                    finishReason = if (abortRequested) "abort" else outcome.finishReason,
                )
                jobCounters = jobCounters.copy(
                    completed = jobCounters.completed + 1,
                    lastJob = lastJob,
                )
            },
            onFailure = { err ->
                val reason = err.message ?: "error"
                publishFailure(job, reason)
                recordFailure(job, acceptedAt, reason)
            }
        )

        // Runs after both the success and the failure branch.
        finishJob()
    }

}
