/*
 * Holds a snapshot of node, throughput, model, queue and job figures; every field has a default,
 * so an instance can be built from any subset of values.
 */
package space.lorleno.clusternode.data

/**
 * Numbers default to null, keeping an absent figure apart from zero, while collections default to
 * empty and need no null checks.
 */
data class PublicStats(
    val nodesLive: Int? = null,
    val nodesEligible: Int? = null,
    val nodesBusy: Int? = null,
    val byTier: Map<String, Int> = emptyMap(),
    val measuredTokPerSec: Double? = null,
    val observedTokPerSec: Double? = null,
    val models: List<String> = emptyList(),
    val queueDepth: Int? = null,
    val queueInflight: Int? = null,
    val oldestWaitingMs: Long? = null,
    val jobsCompleted: Int? = null,
    val jobsFailed: Int? = null,
    val jobsRequeued: Int? = null,
)
