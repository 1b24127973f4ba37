package space.lorleno.clusternode.data

/**
 * The state of one data feed: its value, or how fetching it went.
 */
sealed interface ClusterFeed<out T> {
    /** Nothing fetched yet, and nothing in flight. */
    data object Idle : ClusterFeed<Nothing>

    /** A fetch in flight. */
    data object Loading : ClusterFeed<Nothing>

    /** A successfully fetched value, with the time it was fetched. */
    data class Ready<T>(val value: T, val fetchedAt: Long) : ClusterFeed<T>

    /**
     * The last fetch failed. [notYet] marks an endpoint that isn't available yet.
     */
    data class Failed(val message: String, val notYet: Boolean = false) : ClusterFeed<Nothing>
}
