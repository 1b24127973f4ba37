/*
 * Checks TranscriptionEngine on a generated WAV: the language, duration, model type and segment
 * text it reports, then a header with an oversized data length, then a transcription aborted
 * through its callback.
 */
package space.lorleno.clusternode.audio

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.RandomAccessFile
import kotlin.math.PI
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class TranscriptionEngineTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test fun transcribesAWav() = runBlocking {
        // 0.5 s of silence, then 1 s of a 440 Hz tone, as a 16 kHz PCM16 WAV.
        val pcm = ByteArray(24_000 * 2)
        // Samples 8,000 to 23,999 at 16 kHz span 0.5 s to 1.5 s.
        for (i in 8_000 until 24_000) {
            // An amplitude of 16,000 stays within the signed 16-bit range.
            val s = (sin(2 * PI * 440 * i / 16_000) * 16_000).toInt()
            // PCM16 is little-endian: the low byte comes first, then the high byte.
            pcm[i * 2] = s.toByte(); pcm[i * 2 + 1] = (s shr 8).toByte()
        }
        val wav = tmp.newFile("a.wav")
        RandomAccessFile(wav, "rw").use { Wav.writeHeader(it, pcm.size.toLong()); it.write(pcm) }
        // The stub model's text header supplies the type and language that the assertions read
        // back.
        val model = tmp.newFile("whisper.bin").apply { writeText("LLAMA-NODE-STUB 1\ntype=whisper\nlang=fr\n") }

        val t = TranscriptionEngine(idleUnloadMs = 0).transcribe(model, Wav.readMono16k(wav)).getOrThrow()
        assertEquals("fr", t.language)
        // 24,000 samples at 16 samples per ms give 1,500 ms.
        assertEquals(1500L, t.audioMs)
        assertEquals("whisper", t.model)
        assertTrue(t.text, t.text.startsWith("Segment 1, 0.50-1.50 s") && t.text.contains("about 440 Hz"))

        // A streaming recorder writes the largest size for an unknown length: the data runs to the end.
        RandomAccessFile(wav, "rw").use { Wav.writeHeader(it, 0x7FFFFFF0L) }
        // The 48,000 data bytes still read back as 24,000 samples even though the header claims
        // far more.
        assertEquals(24_000, Wav.readMono16k(wav).size)
    }

    @Test fun anAbortedTranscriptionFails() = runBlocking {
        val model = tmp.newFile("w.bin").apply { writeText("LLAMA-NODE-STUB 1\ntype=whisper\n") }
        // 600 s of constant samples, with an abort callback that always returns true, so the
        // result is a failure whose message is "aborted".
        val r = TranscriptionEngine(idleUnloadMs = 0).transcribe(model, FloatArray(16_000 * 600) { 0.3f }, "en") { true }
        assertEquals("aborted", r.exceptionOrNull()?.message)
    }
}
