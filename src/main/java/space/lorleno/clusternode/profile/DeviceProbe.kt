package space.lorleno.clusternode.profile

/** Sondes natives de l'appareil. */
internal object DeviceProbe {
    init {
        // The probes live in the same native library as LlamaBridge and WhisperBridge.
        System.loadLibrary("llama-node")
    }

    /** Bande passante mémoire : JSON avec au moins `{gbs,threads}`. */
    external fun nativeMemBandwidth(maxBytes: Long): String

    /** Calcul CPU seul, en GFLOPS. */
    external fun nativeComputeGflops(): Double

    /** CPU soutenu : JSON avec au moins `{kneeS,ratio}`. */
    external fun nativeSustain(seconds: Double, sampleSeconds: Double): String

    /** Lecture disque vers `dir` : JSON avec au moins `{readMBs,cacheDropped}`. */
    external fun nativeStorageRead(dir: String, bytes: Long): String

    /** Débit de lecture de poids Q4 (GEMV), en JSON. */
    external fun nativeGemvQ4Bandwidth(maxBytes: Long, thorough: Boolean): String

    /** Backends de calcul disponibles :
     *  `[{name,registry,type,gflops?,error?,memFreeBytes?,memTotalBytes?}]`. */
    external fun nativeBackends(): String

    /** Profil mémoire, en JSON. */
    external fun nativeMemoryProfile(maxBytes: Long, thorough: Boolean): String

    /** Taille mémoire utilisable, bornée par [capBytes]. */
    external fun nativeUsableMem(capBytes: Long): Long

    /** Vrai si [bytes] octets tiennent en mémoire. */
    external fun nativeTientEnMemoire(bytes: Long): Boolean
}
