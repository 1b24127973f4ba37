package space.lorleno.clusternode.node

import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import space.lorleno.clusternode.data.NodeSettings
import space.lorleno.clusternode.media.ImagePrep
import space.lorleno.clusternode.protocol.Job as ProtocolJob

class NodeController(
    private val mediaFetcher: MediaFetcher = MediaFetcher(),
) {

    var settings: NodeSettings? = null

    // Scope that running jobs are launched on
    var scope: CoroutineScope? = null

    @Volatile
    private var runningJob: Job? = null

    @Volatile
    private var abortRequested = false

    private suspend fun fetchImages(job: ProtocolJob): Result<List<ByteArray>> {
        val s = settings ?: return Result.failure(IllegalStateException("bad_job"))
        // runCatching also catches CancellationException, so the recovery below rethrows it to
        // keep cancellation from becoming an error code.
        return runCatching {
            job.imageParts.map { part ->
                val mediaId = part.mediaId ?: throw MediaFetchException("media_not_found")
                val file = mediaFetcher.fetch(s.coordinatorUrl, s.natsToken, job.jobId, mediaId)
                val bytes = file.readBytes()
                file.delete()
                ImagePrep.jpegFromBytes(bytes)
            }
        }.recoverCatching { error ->
            if (error is CancellationException) throw error
            // A fetch error carrying its own code keeps it; otherwise classify by type
            val code = (error as? MediaFetchException)?.code
                ?: if (error is IOException) "media_unreachable" else "image_unreadable"
            // The failure's message is the error code, such as "media_unreachable".
            throw IllegalStateException(code)
        }
    }

    suspend fun runJob(job: ProtocolJob) {
        // Without a scope the job is silently skipped.
        val jobScope = scope ?: return
        val started = System.currentTimeMillis()
        // Cleared before launch so an abort requested for an earlier job does not stop this one.
        abortRequested = false
        val launched = jobScope.launch { runJobWork(job, started) }
        runningJob = launched
        // Suspends until the work ends; runningJob points at it meanwhile.
        launched.join()
        runningJob = null
    }
}
