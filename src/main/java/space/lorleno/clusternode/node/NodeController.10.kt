package space.lorleno.clusternode.node

import java.time.Duration
import kotlin.coroutines.cancellation.CancellationException
import space.lorleno.clusternode.audio.TranscriptionEngine
import space.lorleno.clusternode.audio.Wav
import space.lorleno.clusternode.data.MediaModelStore
import space.lorleno.clusternode.data.NodeSettings
import space.lorleno.clusternode.data.NodeSettingsRepository
import space.lorleno.clusternode.nats.NatsLink
import space.lorleno.clusternode.protocol.Job
import space.lorleno.clusternode.protocol.JobResult
import space.lorleno.clusternode.protocol.Protocol
import space.lorleno.clusternode.protocol.StateLastJob
import space.lorleno.clusternode.protocol.Timings

class NodeController {
    private lateinit var nodeId: String
    private lateinit var settingsRepo: NodeSettingsRepository
    internal lateinit var link: NatsLink
    private lateinit var media: MediaModelStore
    @Volatile private var abortRequested = false
    private lateinit var transcriber: TranscriptionEngine
    internal lateinit var mediaFetcher: MediaFetcher
    @Volatile private lateinit var jobCounters: JobCounters
    internal var settings: NodeSettings? = null

    /** Exécute un job de transcription : récupère l'audio, le transcrit puis
     *  publie le résultat ou l'échec. */
    suspend fun runTranscriptionJob(job: Job, acceptedAt: Long) {
        // A local copy keeps the value fixed for the whole job and allows the null check to
        // smart-cast.
        val settings = settings
        val audio = job.audio
        // Le job peut imposer le modèle à utiliser ; on ne l'utilise que s'il
        // est bien installé localement, sinon on retombe sur le choix par défaut.
        val pref = job.model?.takeIf { it in media.inventory.value.transcribers }
        val model = pref ?: media.installedTranscriber(transcriberPreference())
        if (audio == null || settings == null || model == null) {
            // A missing audio or settings gives "bad_job" even when the model is also missing.
            val code = if (audio == null || settings == null) "bad_job" else "model_unavailable"
            publishFailure(job, code)
            recordFailure(job, acceptedAt, code)
            return
        }
        // Deadline absolue dérivée du délai du job.
        val deadline = acceptedAt + job.deadlineMs
        var deadlineHit = false

        try {
            val scratch = try {
                mediaFetcher.fetch(settings.coordinatorUrl, settings.natsToken, job.jobId, audio.mediaId)
            } catch (e: CancellationException) {
                // Coroutine cancellation is rethrown so it is not reported as "media_unreachable";
                // the finally block still purges the job's files.
                throw e
            } catch (e: Exception) {
                val code = (e as? MediaFetchException)?.code ?: "media_unreachable"
                publishFailure(job, code)
                recordFailure(job, acceptedAt, code)
                // Returning here still runs the finally block, so the job's files are purged on
                // this path too.
                return
            }

            // Any parse failure is reported as "audio_unreadable".
            val samples = runCatching { Wav.readMono16k(scratch) }.getOrNull()
            if (samples == null) {
                publishFailure(job, "audio_unreadable")
                recordFailure(job, acceptedAt, "audio_unreadable")
                return
            }
            scratch.delete()

            log(NodeEvent.Level.INFO, "Job ${job.jobId} : transcription de ${Wav.durationMs(samples) / 1000} s sur $model", "job")

            val modelDir = media.transcriberFile(model)
            // Annulation coopérative : poll de abortRequested ET du dépassement de
            // deadline. [deadlineHit] distingue la sortie sur deadline (le job est
            // compté comme requeué) de l'abort utilisateur (échec publié).
            val shouldStop = {
                when {
                    abortRequested -> true
                    // Abort is checked first, so if both conditions hold, deadlineHit stays false
                    // and the job ends as an "aborted" failure rather than a requeue.
                    System.currentTimeMillis() > deadline -> { deadlineHit = true; true }
                    else -> false
                }
            }
            val outcome = transcriber.transcribe(modelDir, samples, job.params.language, shouldStop)

            when {
                // The deadline is checked before success, so a transcription that finishes after
                // the deadline is still dropped and counted as requeued, with no result published.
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
                        text = res.text,
                        timings = Timings(res.loadMs, 0, res.transcribeMs, 0.0),
                        stopReason = "stop",
                        language = res.language,
                        audioMs = res.audioMs,
                    )
                    link.publishFlushed(
                        Protocol.resultSubject(job.jobId),
                        Protocol.json.encodeToString(JobResult.serializer(), result),
                        Duration.ofSeconds(5)
                    )
                    log(NodeEvent.Level.INFO, "Job ${job.jobId} terminé : ${res.audioMs / 1000} s d’audio en ${res.transcribeMs} ms (rapport ${"%.2f".format(res.realTimeFactor)})", "job")
                    // The elapsed time counts from acceptance, so it includes fetching and
                    // decoding the audio.
                    settingsRepo.addContribution(0, System.currentTimeMillis() - acceptedAt)
                    jobCounters = jobCounters.copy(
                        completed = jobCounters.completed + 1,
                        lastJob = StateLastJob(
                            jobId = job.jobId, model = res.model,
                            tokensOut = 0, prefillTokS = 0, decodeTokS = 0.0,
                            totalMs = System.currentTimeMillis() - acceptedAt,
                            stopReason = if (abortRequested) "abort" else "stop"))
                }
                else -> {
                    // An abort overrides the exception, and otherwise the exception message
                    // becomes the failure code.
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
}
