package space.lorleno.clusternode.node

/** Compteurs de la session du service, remontés dans l'état du nœud (StateRuntime). */
data class RuntimeCounters(
    /** Epoch ms du démarrage du service ; 0 tant qu'il n'a pas démarré. */
    val serviceStartedAt: Long = 0L,
    val serviceStartCount: Int = 0,
)
