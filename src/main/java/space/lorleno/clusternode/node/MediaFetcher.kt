/*
 * Downloads media files for a job from the coordinator into a local disk cache, with one
 * subdirectory for each job. fetch() streams a response body into the job's directory and enforces
 * a byte limit and cancellation while copying. purge() and purgeAll() delete those directories
 * afterwards, and callers rely on them to remove partial files too.
 */
package space.lorleno.clusternode.node

import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Cache disque des médias, un dossier par job. Fetch authentifié avec
 * l'entête x-cluster-job.
 */
class MediaFetcher(private val root: File) {

    /**
     * One shared client for every fetch: a connection must open within 15 s, and any single read
     * may wait up to 30 s.
     */
    internal val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Every character outside A–Z, a–z, 0–9, '_' and '-' becomes '_', so "job:1/x" maps to the
     * folder "job_1_x" under root.
     */
    fun jobDir(jobId: String): File =
        File(root, jobId.replace(Regex("[^A-Za-z0-9_-]"), "_"))

    /**
     * Récupère le média `mediaId` pour le job et rend son fichier local.
     */
    suspend fun fetch(
        coordinatorUrl: String,
        nodeKey: String,
        jobId: String,
        mediaId: String,
        maxBytes: Long = MAX_BYTES,
    ): File =
        withContext(Dispatchers.IO) {
            if (coordinatorUrl.isBlank()) throw MediaFetchException("media_no_coordinator")
            val dir = jobDir(jobId).apply { mkdirs() }
            // Only the local file name is sanitized; the request URL below uses mediaId exactly as
            // given.
            val safeName = mediaId.replace(Regex("[^A-Za-z0-9_-]"), "_")
            val out = File(dir, safeName)
            val request = Request.Builder()
                .url("${coordinatorUrl.trimEnd('/')}/v1/media/$mediaId")
                .header("Authorization", "Bearer $nodeKey")
                .header("x-cluster-job", jobId)
                .build()
            http.newCall(request).execute().use { resp ->
                when {
                    // 404 gets its own code; any other non-2xx status becomes "media_http_<code>",
                    // e.g. "media_http_503".
                    resp.code == 404 -> throw MediaFetchException("media_not_found")
                    !resp.isSuccessful -> throw MediaFetchException("media_http_${resp.code}")
                }
                val body = resp.body ?: throw MediaFetchException("media_empty")
                var total = 0L
                out.outputStream().use { sink ->
                    body.byteStream().use { source ->
                        val buf = ByteArray(64 * 1024)
                        while (true) {
                            // Checked before each 64 KiB read, so a cancelled caller stops the
                            // copy within one buffer.
                            coroutineContext.ensureActive() // annulation coopérative
                            val read = source.read(buf)
                            if (read < 0) break
                            total += read
                            // The limit is checked before writing, so with the 64 MiB default the
                            // chunk that crosses it is never written, and the partial file stays
                            // until purge().
                            if (total > maxBytes) throw MediaFetchException("media_too_large")
                            sink.write(buf, 0, read)
                        }
                    }
                }
                // A successful response with a zero-length body counts as empty too.
                if (total == 0L) throw MediaFetchException("media_empty")
                return@withContext out
            }
        }

    /** Efface le dossier du job. */
    fun purge(jobId: String) {
        jobDir(jobId).deleteRecursively()
    }

    /** Efface tout le cache disque. */
    fun purgeAll() {
        (root.listFiles() ?: emptyArray()).forEach { it.deleteRecursively() }
    }

    companion object {
        const val MAX_BYTES = 64L * 1024 * 1024
    }
}
