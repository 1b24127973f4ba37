/*
 * Turns RIFF/WAVE bytes into mono float samples at 16 kHz. It walks the chunks to find the format
 * fields and the data span, averages the channels of each frame, then resamples linearly when the
 * source rate differs. writeHeader goes the other way: it puts a fixed 44-byte PCM16 mono header
 * at offset 0 of a file. Any bytes that can't be decoded raise WavFormatException with a short
 * code.
 */
package space.lorleno.clusternode.audio

import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** WAV decode/resample/header writing. PCM16 + PCM_FLOAT, any channel count. */
object Wav {
    const val SAMPLE_RATE = 16_000

    /** Read a WAV and return mono 16 kHz float samples. */
    fun readMono16k(file: File): FloatArray = readMono16k(file.readBytes())

    fun readMono16k(bytes: ByteArray): FloatArray {
        val buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        // The 12 bytes checked here are the RIFF id, the overall size and the WAVE id. Chunk
        // scanning starts right after them.
        if (bytes.size < 12 || tag(buf, 0) != "RIFF" || tag(buf, 8) != "WAVE") {
            throw WavFormatException("not_wav")
        }
        var pos = 12
        var channels = 0; var sampleRate = 0; var bits = 0; var format = 0
        var dataStart = -1; var dataSize = 0
        // Each chunk is a 4-byte id plus a 4-byte little-endian size, and unknown ids are skipped.
        while (pos + 8 <= bytes.size) {
            val id = tag(buf, pos)
            val size = buf.getInt(pos + 4)
            when (id) {
                "fmt " -> {
                    // The Long sum keeps a huge size from wrapping past the bounds check.
                    if (size < 16 || pos.toLong() + 8 + size > bytes.size) throw WavFormatException("wav_bad_fmt")
                    format = buf.getShort(pos + 8).toInt() and 0xFFFF
                    channels = buf.getShort(pos + 10).toInt()
                    sampleRate = buf.getInt(pos + 12)
                    bits = buf.getShort(pos + 22).toInt()
                    // WAVE_FORMAT_EXTENSIBLE: the real codec is in the subformat GUID's first word.
                    if (format == 0xFFFE && size >= 26) {
                        // Offset 8+24 is where the subformat GUID starts inside the chunk.
                        format = buf.getShort(pos + 8 + 24).toInt() and 0xFFFF
                    }
                }
                "data" -> { dataStart = pos + 8; dataSize = if (size < 0 || pos + 8L + size > bytes.size) bytes.size - (pos + 8) else size }
            }
            // Scanning stops once both fmt and data are known. If data comes first, the loop skips
            // it by dataSize and keeps looking for fmt.
            if (dataStart >= 0 && channels > 0) break
            val chunkLen = if (id == "data") dataSize.toLong() else size.toLong()
            if (chunkLen < 0) throw WavFormatException("wav_bad_chunk")
            // An odd size gets one pad byte. For example, pos 12 with size 7 gives next = 28.
            val next = pos + 8L + chunkLen + (chunkLen and 1L) // chunks are word-aligned
            if (next > bytes.size) break
            pos = next.toInt()
        }
        if (channels <= 0 || sampleRate <= 0 || dataStart < 0) throw WavFormatException("wav_incomplete")

        val mono: FloatArray = when {
            format == 1 && bits == 16 -> {
                // A trailing partial frame is dropped. For example, 1001 bytes of stereo audio
                // give 250 frames.
                val frames = dataSize / (2 * channels)
                FloatArray(frames) { f ->
                    var sum = 0f
                    // Dividing by 32768 maps -32768..32767 onto -1..<1.
                    for (c in 0 until channels) sum += buf.getShort(dataStart + (f * channels + c) * 2) / 32768f
                    sum / channels
                }
            }
            format == 3 && bits == 32 -> {
                val frames = dataSize / (4 * channels)
                FloatArray(frames) { f ->
                    var sum = 0f
                    for (c in 0 until channels) sum += buf.getFloat(dataStart + (f * channels + c) * 4)
                    sum / channels
                }
            }
            else -> throw WavFormatException("wav_unsupported ($format/$bits)")
        }
        return if (sampleRate != SAMPLE_RATE) resample(mono, sampleRate, SAMPLE_RATE) else mono
    }

    /** Linear resample. */
    fun resample(input: FloatArray, from: Int, to: Int): FloatArray {
        if (input.isEmpty()) return input
        // Long math avoids overflow. For example, 44100 samples from 44100 to 16000 gives 16000.
        val outLen = (input.size.toLong() * to / from).toInt()
        val out = FloatArray(outLen)
        val ratio = from.toDouble() / to
        for (i in 0 until outLen) {
            val src = i * ratio
            // When upsampling 8000 to 16000, ratio is 0.5. Then i=3 gives src 1.5, j=1, k=2 and
            // frac 0.5, which averages the two samples. Clamping k makes the final sample repeat.
            val j = src.toInt().coerceAtMost(input.size - 1)
            val k = (j + 1).coerceAtMost(input.size - 1)
            val frac = (src - j).toFloat()
            out[i] = input[j] * (1 - frac) + input[k] * frac
        }
        return out
    }

    /**
     * This assumes 16 kHz input. For example, 16000 samples give 1000 ms.
     */
    fun durationMs(samples: FloatArray): Long = samples.size * 1000L / SAMPLE_RATE

    /** Write PCM16 mono WAV header. */
    fun writeHeader(file: RandomAccessFile, pcmBytes: Long, rate: Int = SAMPLE_RATE) {
        val h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        // The RIFF size is 36 + pcmBytes. The byte rate is rate*2 and the block align is 2 for
        // 16-bit mono.
        h.put("RIFF".toByteArray()); h.putInt((36 + pcmBytes).toInt()); h.put("WAVE".toByteArray())
        h.put("fmt ".toByteArray()); h.putInt(16); h.putShort(1); h.putShort(1)
        h.putInt(rate); h.putInt(rate * 2); h.putShort(2); h.putShort(16)
        h.put("data".toByteArray()); h.putInt(pcmBytes.toInt())
        // Seeking to 0 lets the header be written after the PCM data, and it leaves the file
        // position at 44.
        file.seek(0); file.write(h.array())
    }

    private fun tag(buf: ByteBuffer, at: Int): String =
        String(ByteArray(4) { buf.get(at + it) }, Charsets.US_ASCII)
}
