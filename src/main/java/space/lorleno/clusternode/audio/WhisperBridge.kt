/*
 * Loads the native library once, when the object is first used, and available records whether that
 * worked. The external methods need the library loaded, so they throw UnsatisfiedLinkError when
 * available is false.
 */
package space.lorleno.clusternode.audio

/** JNI bridge to the native Whisper library. */
object WhisperBridge {
    val available: Boolean = try {
        System.loadLibrary("llama-node")
        true
    } catch (_: Throwable) {
        false
    }

    external fun nativeLoad(path: String): Int
    external fun nativeIsLoaded(): Boolean

    external fun nativeTranscribe(samples: FloatArray, language: String?): ByteArray?

    /** Aborts a running transcription. */
    external fun nativeAbort()
    external fun nativeUnload()
}
