package space.lorleno.clusternode.audio

import java.io.File
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.asCoroutineDispatcher

/**
 * Orchestration de transcription Whisper.
 *
 * Un moteur MINCE : il ne connaît aucun modèle et se contente de transcrire un
 * fichier dans son thread ; l'APPELANT décide QUEL modèle transcrire (cf. [model]
 * passé en paramètre) — [loadedPath] sert uniquement à ne recharger QUE si le fichier
 * cible change (plusieurs transcriptions successives sur le même modèle ⇒ pas de
 * rechargement).
 *
 * Le modèle ne vit pas en RAM en permanence : il est libéré après [idleUnloadMs]
 * d'inactivité (par défaut [IDLE_UNLOAD_MS], ~2 min).
 */
class TranscriptionEngine(private val idleUnloadMs: Long = IDLE_UNLOAD_MS) {
    companion object {
        /** Libère la RAM du modèle après cette durée sans salve. */
        const val IDLE_UNLOAD_MS = 120_000L
    }

    /**
     * One thread carries every native call and every write to idleUnload and loadedPath, so they
     * never run concurrently.
     */
    private val thread: CoroutineDispatcher = Executors.newSingleThreadExecutor { r -> Thread(r, "whisper-inference") }.asCoroutineDispatcher()
    private val scope = CoroutineScope(SupervisorJob() + thread)
    private var idleUnload: Job? = null

    /** @Volatile : écrit dans le thread whisper, lu depuis d'autres threads. */
    @Volatile var loadedPath: String? = null
        private set
    @Volatile var busy = false
        private set

    val isNativeAvailable: Boolean get() = WhisperBridge.available

    /**
     * Transcrit [samples] avec [model], dans le thread whisper ([thread]).
     * [language] : code ISO court, ou null/"" ⇒ auto-détection.
     *
     * [shouldStop] est interrogé toutes les 200 ms pendant que la transcription
     * s'exécute (boucle de surveillance sur le même scope) ;
     * vrai ⇒ [WhisperBridge.nativeAbort] appelé, et la transcription interrompue
     * se termine en échec « aborted ».
     */
    suspend fun transcribe(
        model: File,
        samples: FloatArray,
        language: String? = null,
        shouldStop: () -> Boolean = { false },
    ): Result<Transcription> = coroutineScope {
        // Launched in the caller's context, not on the whisper thread, so it keeps polling while
        // that thread is blocked in nativeTranscribe. nativeAbort is repeated every 200 ms for as
        // long as shouldStop stays true.
        val stopWatcher = launch {
            while (isActive) {
                if (shouldStop()) WhisperBridge.nativeAbort()
                delay(200)
            }
        }
        try {
            run(model, samples, language)
        } finally {
            // Required: coroutineScope waits for its children, and this loop never ends by itself.
            stopWatcher.cancel()
        }
    }

    private suspend fun run(model: File, samples: FloatArray, language: String?): Result<Transcription> = withContext(thread) {
        if (!WhisperBridge.available) return@withContext Result.failure(IllegalStateException("moteur natif indisponible"))
        if (samples.isEmpty()) return@withContext Result.failure(IllegalStateException("audio_empty"))
        idleUnload?.cancel()
        busy = true
        try {
            var loadMs = 0L
            if (loadedPath != model.absolutePath) {
                // Cleared first so a failed load leaves no stale path and the next call loads
                // again.
                loadedPath = null
                val t0 = System.currentTimeMillis()
                // Early returns still pass through the finally block, which clears busy and
                // re-arms the unload timer.
                val code = runCatching { WhisperBridge.nativeLoad(model.absolutePath) }.getOrElse { return@withContext Result.failure(it) }
                if (code != 0) return@withContext Result.failure(IllegalStateException("load_failed (code $code)"))
                loadedPath = model.absolutePath
                loadMs = System.currentTimeMillis() - t0
            }
            val t0 = System.currentTimeMillis()
            // " EN " becomes "en"; a blank value becomes null, which means auto-detection.
            val lang = language?.trim()?.lowercase()?.ifBlank { null }
            val bytes = runCatching { WhisperBridge.nativeTranscribe(samples, lang) }.getOrElse { return@withContext Result.failure(it) }
                ?: return@withContext Result.failure(IllegalStateException("aborted"))
            val inferenceMs = System.currentTimeMillis() - t0
            // Première ligne : langue détectée ; le reste : le texte transcrit.
            val out = String(bytes, Charsets.UTF_8)
            val nl = out.indexOf('\n')
            // Without a newline, the whole output is text and the requested language (or "") is
            // reported.
            val detected = if (nl >= 0) out.substring(0, nl) else ""
            val text = (if (nl >= 0) out.substring(nl + 1) else out).trim()
            Result.success(
                Transcription(
                    text,
                    detected.ifBlank { language ?: "" },
                    Wav.durationMs(samples),
                    loadMs,
                    inferenceMs,
                    model.name.removeSuffix(".bin"),
                )
            )
        } finally {
            busy = false
            scheduleUnload()
        }
    }

    private fun scheduleUnload() {
        idleUnload?.cancel()
        // Zero or a negative value turns off automatic unloading.
        if (idleUnloadMs <= 0) return
        idleUnload = scope.launch {
            delay(idleUnloadMs)
            unloadNow()
        }
    }

    private fun unloadNow() {
        if (busy) return
        // Unload errors are ignored; loadedPath is still cleared, so the next call reloads.
        if (WhisperBridge.available) runCatching { WhisperBridge.nativeUnload() }
        loadedPath = null
    }

    /** Libère explicitement le modèle. */
    suspend fun unload() = withContext(thread) {
        idleUnload?.cancel()
        unloadNow()
    }
}
