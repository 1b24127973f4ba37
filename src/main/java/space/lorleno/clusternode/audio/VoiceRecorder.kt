/*
 * Records 16 kHz mono 16-bit WAV files into a cache folder, taking samples either from the
 * microphone or from a preloaded injection file, while publishing an input level and a recorder
 * state as flows. start() acquires the recorder and output file, writes a zero-length header and
 * launches a loop on an IO scope; that loop converts samples to little-endian bytes, appends them
 * and updates level and duration. stop(), cancel() and cancelListening() all go through finish(),
 * which joins the loop before releasing the recorder and rewriting the header with the final byte
 * count. The loop and finish() share pcmBytes, the open file and the recorder, so finish() must
 * run after the loop has ended.
 */
package space.lorleno.clusternode.audio

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import androidx.core.content.ContextCompat
import java.io.File
import java.io.RandomAccessFile
import java.util.UUID
import kotlin.math.max
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Voice capture: AudioRecord with a live 0..1 input level and a cap of
 * [MAX_DURATION_MS]. Writes 16 kHz mono 16-bit WAV into the app cache
 * (files older than 1 h are purged on each start).
 *
 * When [injection] points at a readable WAV file, its audio is fed in place
 * of the mic at real-time pace.
 */
class VoiceRecorder(private val context: Context) {

    /**
     * SupervisorJob keeps one failing child, such as a cancelListening() launch, from cancelling
     * the scope that later recordings launch into.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Resolved on first use and created if absent, so purgeOld() and start() always see an
     * existing folder.
     */
    private val dir: File by lazy { File(context.cacheDir, "voix").apply { mkdirs() } }

    private val _level = MutableStateFlow(0f)
    /** 0..1 input level. */
    val level: StateFlow<Float> = _level.asStateFlow()

    private val _state = MutableStateFlow<RecorderState>(RecorderState.Idle)
    val state: StateFlow<RecorderState> = _state.asStateFlow()

    private var record: AudioRecord? = null
    private var output: RandomAccessFile? = null
    private var file: File? = null
    private var loop: Job? = null
    /**
     * Written by the loop on the IO thread and read by finish() after the join.
     */
    @Volatile private var pcmBytes = 0L

    // Audio read fully up front so the feed loop never touches the filesystem.
    @Volatile
    var injection: File? = null

    fun hasPermission(): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED

    fun start(): Result<Unit> {
        // A non-null loop marks an active recording, since finish() clears it; a second start()
        // fails without moving state to Failed.
        if (loop != null) return Result.failure(IllegalStateException("already_recording"))
        if (!hasPermission()) return fail("permission_denied")

        val minBuffer = AudioRecord.getMinBufferSize(
            Wav.SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
        )
        if (minBuffer <= 0) return fail("audio_unsupported")

        // frames is used as a byte count: buf holds frames / 2 shorts, and frames * 2 bytes are
        // handed to AudioRecord. With a minBuffer of 3840, frames is 6400, buf holds 3200 samples
        // and each injected chunk waits 200 ms.
        val frames = max(minBuffer, 6400)
        // If the injection file cannot be read, injected is null and the microphone is used
        // instead.
        val injected = injection?.let { runCatching { Wav.readMono16k(it) }.getOrNull() }
        val record = if (injected != null) {
            null
        } else {
            try {
                AudioRecord(
                    MediaRecorder.AudioSource.VOICE_RECOGNITION,
                    Wav.SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    frames * 2,
                )
            } catch (_: Throwable) {
                return fail("audio_unavailable")
            }
        }
        // Construction can succeed but still leave the recorder uninitialised, so the state is
        // checked before any file is created.
        if (record != null && record.state != AudioRecord.STATE_INITIALIZED) {
            record.release()
            return fail("audio_unavailable")
        }

        // Old files are removed before the new one is created.
        purgeOld()
        val f = File(dir, "${UUID.randomUUID()}.wav")
        val out = try { RandomAccessFile(f, "rw") } catch (_: Throwable) { record?.release(); return fail("audio_unavailable") }
        try {
            out.setLength(0)
            Wav.writeHeader(out, 0) // placeholder, patched on stop()
        } catch (_: Throwable) { record?.release(); out.close(); f.delete(); return fail("audio_unavailable") }
        // Reset here so neither a previous session's count nor a failed start reaches the new
        // header.
        pcmBytes = 0

        try {
            record?.startRecording()
        } catch (_: Throwable) {
            record?.release()
            out.close()
            f.delete()
            return fail("audio_busy")
        }

        this.record = record
        this.output = out
        this.file = f
        val startedAt = System.currentTimeMillis()
        _state.value = RecorderState.Recording(startedAt, 0)

        // The loop captures the local record, out and injected values rather than the fields, so
        // finish() can clear the fields while the loop finishes.
        loop = scope.launch {
            val buf = ShortArray(frames / 2)
            val bytes = ByteArray(buf.size * 2)
            var injCursor = 0
            // record == null ⇒ injected audio only, fed at real-time pace
            // (silence once it runs out).
            while (isActive) {
                val read: Int
                if (record == null) {
                    // Sleeps for the chunk's playback time: 3200 samples at 16000 per second gives
                    // 200 ms.
                    delay(buf.size * 1000L / Wav.SAMPLE_RATE)
                    var i = 0
                    while (i < buf.size) {
                        // Injected samples are floats scaled by Short.MAX_VALUE and clamped, so
                        // 1.5 becomes 32767; past the end the chunk is zero-filled.
                        val s = if (injCursor + i < injected!!.size) injected[injCursor + i] else 0f
                        buf[i] = (s * Short.MAX_VALUE).toInt()
                            .coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
                        i++
                    }
                    injCursor += buf.size
                    read = buf.size
                } else {
                    read = record.read(buf, 0, buf.size)
                }
                // A zero or negative read returns an error or no data; it is skipped so that
                // neither the file nor the level changes.
                if (read <= 0) continue

                var sumSquares = 0.0
                for (i in 0 until read) {
                    val s = buf[i].toInt()
                    sumSquares += s.toDouble() * s
                    // Writes low byte first, the little-endian order WAV uses; -2 becomes 0xFE
                    // then 0xFF.
                    bytes[i * 2] = (s and 0xFF).toByte()
                    bytes[i * 2 + 1] = ((s shr 8) and 0xFF).toByte()
                }
                out.write(bytes, 0, read * 2)
                pcmBytes += read * 2L

                // A steady amplitude of 8192 gives an RMS of 0.25, which LEVEL_GAIN scales to 1.0.
                val rms = sqrt(sumSquares / read) / 32768.0
                _level.value = (rms * LEVEL_GAIN).coerceIn(0.0, 1.0).toFloat()

                // At 16000 samples of 2 bytes each, 32000 bytes make one second, so 320000 bytes
                // give 10000 ms.
                val durationMs = pcmBytes * 1000 / 32000
                _state.value = RecorderState.Recording(startedAt, durationMs)
                // Reaching the cap ends the loop but leaves loop, file and state set until stop()
                // or cancel() runs.
                if (durationMs >= MAX_DURATION_MS) break
            }
        }
        return Result.success(Unit)
    }

    suspend fun stop(): Recording? {
        // Without an open file there is nothing to finalise, so a stop() with no recording returns
        // null.
        val f = file ?: return null
        val durationMs = finish()
        // Less than 32 bytes rounds to 0 ms; such a file is deleted rather than returned.
        if (durationMs <= 0) {
            f.delete()
            return null
        }
        return Recording(f, durationMs)
    }

    suspend fun cancel() {
        // The file is captured first because finish() clears the field.
        val f = file
        finish()
        f?.delete()
    }

    /** Cancels the recording off the caller's thread (callable from onDispose). */
    fun cancelListening() {
        scope.launch { cancel() }
    }

    /**
     * Ends listening now and hands back the recording to transcribe (null if nothing was
     * recorded), as [stop] does.
     */
    suspend fun endAndTranscribe(): Recording? = stop()

    private suspend fun finish(): Long {
        // Joining first guarantees that no write overlaps the header patch and close below.
        loop?.cancelAndJoin()
        loop = null
        record?.let {
            runCatching { it.stop() }
            it.release()
        }
        record = null
        val out = output
        output = null
        file = null
        val bytes = pcmBytes
        out?.let {
            // Failures while patching or closing are swallowed, so state still returns to Idle.
            runCatching { Wav.writeHeader(it, bytes) }
            runCatching { it.close() }
        }
        _level.value = 0f
        _state.value = RecorderState.Idle
        return bytes * 1000 / 32000
    }

    private fun fail(reason: String): Result<Unit> {
        _state.value = RecorderState.Failed(reason)
        return Result.failure(IllegalStateException(reason))
    }

    private fun purgeOld() {
        val cutoff = System.currentTimeMillis() - PURGE_AFTER_MS
        // A null listing, for example on an I/O error, is treated as empty.
        dir.listFiles().orEmpty().filter { it.lastModified() < cutoff }.forEach { it.delete() }
    }

    companion object {
        /**
         * Ten minutes in milliseconds, compared against the byte-derived duration in the loop.
         */
        const val MAX_DURATION_MS = 10 * 60 * 1000L
        private const val PURGE_AFTER_MS = 60 * 60 * 1000L

        /** Gain applied to the RMS before it is clamped to 0..1. */
        private const val LEVEL_GAIN = 4.0
    }
}
