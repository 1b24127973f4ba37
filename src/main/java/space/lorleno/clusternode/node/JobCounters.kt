package space.lorleno.clusternode.node

import space.lorleno.clusternode.protocol.StateCurrentJob
import space.lorleno.clusternode.protocol.StateLastJob

/** Compteurs + état des jobs. */
data class JobCounters(
    val completed: Int = 0,
    val failed: Int = 0,
    val requeued: Int = 0,
    val current: StateCurrentJob? = null,
    val last: StateLastJob? = null,
)
