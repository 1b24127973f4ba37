package space.lorleno.clusternode.data

import android.content.Context
import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Téléchargement et stockage de modèles GGUF. Les transferts sont repris
 * octet près (HTTP Range) via un fichier « .part » et le succès n'est
 * acquis qu'après vérification de l'intégrité (taille + SHA-256).
 */
class ModelStore(private val context: Context) {

    val modelsDir: File by lazy { File(context.filesDir, "models").apply { mkdirs() } }

    private val _models = MutableStateFlow<List<LocalModel>>(emptyList())
    val models: StateFlow<List<LocalModel>> = _models.asStateFlow()

    private val _download = MutableStateFlow<DownloadState?>(null)
    val download: StateFlow<DownloadState?> = _download.asStateFlow()

    /** Téléchargements partiels présents, avec la taille déjà reçue. */
    private val _partials = MutableStateFlow<Map<String, Long>>(emptyMap())
    val partials: StateFlow<Map<String, Long>> = _partials.asStateFlow()

    /** Raison du dernier échec, en français, pour être affichée. */
    private val _lastError = MutableStateFlow<String?>(null)
    val lastError: StateFlow<String?> = _lastError.asStateFlow()

    /**
     * A read silent for 30 s throws, which ends the pass and lets the resume loop retry. The
     * watchdog flags a stall earlier, after STALL_MS.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    // --- consultation ---------------------------------------------------

    fun refresh() {
        val files = modelsDir.listFiles().orEmpty()
        // Keys are the model id, matching the nameWithoutExtension of the final .gguf.
        val parts = files.filter { it.isFile && it.name.endsWith(".gguf.part") }
            .associate { it.name.removeSuffix(".gguf.part") to it.length() }
        val done = files.filter { it.isFile && it.name.endsWith(".gguf", ignoreCase = true) }
            .map {
                LocalModel(
                    id = it.nameWithoutExtension,
                    file = it, sizeBytes = it.length(),
                    downloadedAt = it.lastModified(),
                    sizeVerified = !parts.containsKey(it.nameWithoutExtension),
                )
            }
        _models.value = done.sortedBy { it.id }
        _partials.value = parts
    }

    fun find(modelId: String): LocalModel? = _models.value.find { it.id == modelId }

    /**
     * Returns false when the id is unknown or the file could not be deleted. The list is refreshed
     * either way for a known id.
     */
    fun delete(modelId: String): Boolean = find(modelId)?.let {
        val ok = it.file.delete()
        refresh(); ok
    } ?: false

    fun discardPartial(modelId: String) {
        File(modelsDir, "$modelId.gguf.part").delete()
        refresh()
    }

    /** Place disponible dans le dossier des modèles. */
    fun freeSpaceBytes(): Long = modelsDir.usableSpace

    fun isDownloading(): Boolean = downloadJob?.isActive == true
    @Volatile
    private var downloadJob: Job? = null
    /** Le dernier téléchargement annulé, que le suivant attend. */
    @Volatile
    private var annule: Job? = null

    /**
     * Lance le téléchargement dans [scope]. [onFinish] reçoit le résultat,
     * ou un échec immédiat si un téléchargement est déjà en cours.
     */
    fun startDownload(
        scope: CoroutineScope,
        modelId: String,
        url: String,
        expectedBytes: Long = 0,
        onFinish: (Result<LocalModel>) -> Unit = {},
    ) {
        if (isDownloading()) {
            onFinish(Result.failure(IllegalStateException("Un téléchargement est déjà en cours")))
            return
        }
        // onFinish runs inside the launched coroutine. It is not called if the job is cancelled
        // before it starts, and it is skipped when cancellation propagates out of downloadModel.
        // A cancelled download may still be unwinding from a blocked read: it ends before this one
        // touches the partial file or the progress state.
        val precedent = annule
        downloadJob = scope.launch {
            precedent?.join()
            onFinish(downloadModel(modelId, url, expectedBytes))
        }
    }

    fun cancelDownload() {
        downloadJob?.cancel()
        // Clearing the job makes isDownloading false at once, even before the coroutine finishes
        // unwinding.
        // The next start waits for it to end.
        annule = downloadJob
        downloadJob = null
    }

    // --- téléchargement -------------------------------------------------

    /**
     * Télécharge le modèle [modelId] depuis [url] vers [modelId].gguf.
     * Reprend un téléchargement partiel par HTTP Range et vérifie l'intégrité
     * avant de promouvoir le fichier final.
     */
    suspend fun downloadModel(
        modelId: String,
        url: String,
        expectedBytes: Long = 0,
        sha256: String = "",
    ): Result<LocalModel> {
        val target = File(modelsDir, "$modelId.gguf")
        if (target.exists()) return Result.failure(IllegalStateException("Ce modèle existe déjà"))
        return downloadFile(modelId, url, target, expectedBytes, sha256)
            .map { LocalModel(modelId, it, it.length(), it.lastModified(), true) }
    }

    /**
     * Télécharge un fichier vers [target], avec reprise HTTP Range et
     * progression continue. [downloadId] identifie le transfert dans l'interface.
     */
    suspend fun downloadFile(
        downloadId: String,
        url: String,
        target: File,
        expectedBytes: Long = 0,
        sha256: String = "",
    ): Result<File> = withContext(Dispatchers.IO) {
        // An existing target is returned as it stands, without any size or hash check.
        if (target.exists()) return@withContext Result.success(target)
        target.parentFile?.mkdirs()
        val partial = File(target.parentFile, "${target.name}.part")
        _lastError.value = null
        try {
            // Après chaque coupure, on reprend 2 s plus tard depuis l'octet
            // atteint. On n'abandonne que sur un arrêt définitif ou après
            // [PATIENCE] reprises de suite sans aucun octet gagné.
            var already = if (partial.exists()) partial.length() else 0L
            var blanche = 0
            var resultat = unPassage(downloadId, url, expectedBytes, partial, already, blanche)
            while (true) {
                val now = if (partial.exists()) partial.length() else 0L
                // A pass that ends cleanly but short of expectedBytes, such as a connection closed
                // early, is handled like a failure and resumed. Success counts alone only when the
                // size is unknown.
                if (resultat.isSuccess && (expectedBytes <= 0 || now >= expectedBytes)) break
                val echec = resultat.exceptionOrNull()
                // Cancellation must propagate rather than count as a pass without progress, or a
                // cancelled download would keep resuming.
                if (echec is CancellationException) throw echec
                if (echec is ArretDefinitif) {
                    return@withContext Result.failure(IllegalStateException(echec.message))
                }
                // blanche counts consecutive passes that gained no byte. Any progress resets it,
                // so with PATIENCE = 6 the seventh barren pass in a row abandons.
                blanche = if (now > already) 0 else blanche + 1
                if (blanche > PATIENCE) {
                    return@withContext Result.failure(
                        IllegalStateException(
                            "Le téléchargement ne progresse plus depuis $PATIENCE reprises. " +
                                "Le fichier partiel est conservé : relancer repart de l’octet atteint.",
                        ),
                    )
                }
                // Between passes the state is flagged stalled with the retry count. This does
                // nothing while no pass has published a state yet.
                _download.value = _download.value?.copy(stalled = true, retries = blanche)
                delay(2000L)
                already = if (partial.exists()) partial.length() else 0L
                resultat = unPassage(downloadId, url, expectedBytes, partial, already, blanche)
            }
            val size = partial.length()
            // The partial is renamed only after both the size and the hash checks pass. A file
            // named .gguf without a .part beside it is therefore a verified download.
            if (expectedBytes > 0 && size != expectedBytes) {
                // Pas de suppression : le fichier partiel est une reprise légitime.
                return@withContext Result.failure(
                    IllegalStateException(
                        "Taille incorrecte : $size octets reçus, $expectedBytes attendus. " +
                            "Le fichier partiel est conservé, relancez pour reprendre.",
                    ),
                )
            }
            // L'empreinte tranche : si elle ne correspond pas, le partiel est corrompu et doit disparaître.
            if (sha256.isNotBlank() && !Empreinte.sha256(partial).equals(sha256.trim(), ignoreCase = true)) {
                partial.delete()
                return@withContext Result.failure(
                    IllegalStateException(
                        "Empreinte incorrecte : le fichier reçu n’est pas celui du catalogue. " +
                            "Il a été effacé, relancez pour le retélécharger.",
                    ),
                )
            }
            if (!partial.renameTo(target)) {
                return@withContext Result.failure(IllegalStateException("Renommage impossible"))
            }
            refresh()
            Result.success(target)
        } catch (e: CancellationException) {
            refresh()
            throw e
        } catch (e: Throwable) {
            refresh()
            _lastError.value = e.message
            Result.failure(e)
        } finally {
            // The progress state is cleared on every outcome, including cancellation.
            _download.value = null
            refresh()
        }
    }.also { r -> r.exceptionOrNull()?.let { _lastError.value = it.message } }

    /** Un passage HTTP, depuis [startOffset] ; mute [_download] en continu. */
    private suspend fun unPassage(
        downloadId: String,
        url: String,
        expectedBytes: Long,
        partial: File,
        startOffset: Long,
        retries: Int,
    ): Result<Unit> {
        var start = startOffset
        var total = expectedBytes
        val response = try {
            val request = Request.Builder().url(url)
                .apply { if (start > 0) header("Range", "bytes=$start-") }
                .build()
            http.newCall(request).execute()
        } catch (e: Throwable) {
            // A connection error is returned as an ordinary failure, so the loop resumes it.
            return Result.failure(e)
        }
        return try {
            // Déjà entier : le serveur refuse la plage que nous demandons.
            if (response.code == 416 && start > 0 && total > 0 && start >= total) {
                return Result.success(Unit)
            }
            // 4xx : le serveur a tranché, aucune tentative ne changera rien.
            // 408 et 429 restent des échecs passagers, repris par la boucle.
            if (!response.isSuccessful) {
                // 5xx responses and 408 or 429 stay retryable failures.
                return if (response.code in 400..499 &&
                    response.code != 408 && response.code != 429
                ) {
                    Result.failure(ArretDefinitif("Le serveur refuse le fichier (HTTP ${response.code})"))
                } else {
                    Result.failure(IllegalStateException("HTTP ${response.code}"))
                }
            }
            val body = response.body ?: return Result.failure(IllegalStateException("Réponse vide"))
            // A server that ignores Range answers 200 with the whole file. Writing from offset 0
            // and truncating the partial keeps the bytes aligned.
            val resuming = response.code == 206 && start > 0
            if (!resuming) start = 0
            val contentLength = body.contentLength()
            // Taille totale fiable : Content-Length si annoncé, sinon le catalogue.
            total = when {
                // For example, resuming at 1_000_000 with a Content-Length of 3_000_000 gives a
                // total of 4_000_000.
                contentLength > 0 -> start + contentLength
                total > 0 -> total
                else -> 0
            }
            val remaining = if (total > 0) total - start else 0L
            // Only the bytes still missing are checked against free space. When the total is
            // unknown, remaining is 0 and the check is skipped.
            if (remaining > 0 && remaining > freeSpaceBytes()) {
                return Result.failure(ArretDefinitif("Espace insuffisant : ${remaining / 1_000_000} Mo requis"))
            }

            _download.value = DownloadState(downloadId, start, total, resuming, 0, false, retries)
            var read = start
            var lastTick = start
            var lastClock = System.currentTimeMillis()
            // Chien de garde du stall : une tâche voisine interroge le dernier
            // octet reçu toutes les secondes, même quand le flux ne livre plus rien.
            val dernierSigne = AtomicLong(System.currentTimeMillis())
            coroutineScope {
                // coroutineScope waits for its children, so the watchdog must be cancelled in
                // finally, or this pass would never return.
                val chien = launch {
                    while (isActive) {
                        delay(1000)
                        val inactif = System.currentTimeMillis() - dernierSigne.get()
                        _download.value = _download.value?.copy(stalled = inactif > STALL_MS)
                    }
                }
                try {
                    RandomAccessFile(partial, "rw").use { raf ->
                        if (resuming) raf.seek(start) else raf.setLength(0)
                        body.byteStream().use { input ->
                            val buffer = ByteArray(64 * 1024)
                            while (true) {
                                // Cancellation is observed between buffers, so a cancelled job
                                // stops after at most one more read.
                                coroutineContext.ensureActive()
                                val count = input.read(buffer)
                                if (count < 0) break
                                raf.write(buffer, 0, count)
                                read += count
                                dernierSigne.set(System.currentTimeMillis())
                                val now = dernierSigne.get()
                                // Progress is published about every 2 MB. For example, 2_100_000
                                // bytes in 700 ms gives 3_000_000 bytes per second.
                                if (read - lastTick > 2_000_000) {
                                    // The floor of 1 ms avoids a division by zero when two ticks
                                    // share the same millisecond.
                                    val elapsed = (now - lastClock).coerceAtLeast(1)
                                    val speed = (read - lastTick) * 1000 / elapsed
                                    lastTick = read; lastClock = now
                                    _download.value = DownloadState(
                                        downloadId, read, total, resuming, speed, false, retries,
                                    )
                                }
                            }
                        }
                    }
                } finally {
                    chien.cancel()
                }
            }
            Result.success(Unit)
        } catch (e: Throwable) {
            Result.failure(e)
        } finally {
            // The response is closed on every path, including the early returns above.
            response.close()
        }
    }

    /**
     * Marks failures the resume loop must give up on instead of retrying.
     */
    private class ArretDefinitif(message: String) : IllegalStateException(message)

    private companion object {
        /** Reprises de suite sans aucun octet gagné avant l'abandon. */
        const val PATIENCE = 6

        /** Silence du réseau au-delà duquel l'interface signale l'arrêt. */
        const val STALL_MS = 15_000L
    }
}
