package space.lorleno.clusternode.llama

/**
 * Pont JNI vers la couche native llama (libllama-node.so).
 */
object LlamaBridge {

    /** Vrai si la lib native a été chargée ; false → backend déclaré indisponible (jamais d'exception). */
    val available: Boolean
    /**
     * Stays null when the library loaded. It is set only once, during init, and only on failure.
     */
    var loadError: String? = null
        private set

    init {
        // Catching Throwable also covers UnsatisfiedLinkError, so any load failure leaves
        // available false instead of throwing from the object's initializer.
        available = try {
            System.loadLibrary("llama-node")
            true
        } catch (_: Throwable) {
            false
        }
        if (!available) loadError = "libllama-node.so introuvable ou incompatible"
    }

    // ── Cycle de vie du backend ─────────────────────────────────────────────
    external fun nativeInit(nativeLibDir: String)
    external fun nativeSystemInfo(): String
    external fun nativeBackends(): String

    // ── Modèle texte ────────────────────────────────────────────────────────
    external fun nativeLoadModel(path: String, nCtx: Int, nGpuLayers: Int): Int
    external fun nativeUnloadModel()
    external fun nativeIsModelLoaded(): Boolean
    external fun nativeContextSize(): Int

    // ── Projecteur mmproj (vision) ──────────────────────────────────────────
    external fun nativeLoadProjector(path: String, maxImageTokens: Int): Int
    external fun nativeUnloadProjector()
    external fun nativeHasVision(): Boolean
    external fun nativeMediaMarker(): String

    // ── Génération ──────────────────────────────────────────────────────────
    external fun nativeBeginCompletion(
        roles: Array<String>, contents: Array<String>, images: Array<ByteArray>,
        temperature: Float, topP: Float, maxTokens: Int, seed: Int,
    ): Int
    external fun nativeNextToken(): String?
    external fun nativeEndCompletion()

    external fun nativeStats(): LongArray
    external fun nativeFinishReason(): Int
}
