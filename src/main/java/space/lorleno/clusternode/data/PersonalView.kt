package space.lorleno.clusternode.data

/** Snapshot of nodes and jobs for one owner. */
data class PersonalView(
    val ownerId: String,
    val nodes: List<RemoteNode>,
    val jobs: List<RemoteJob>,
    val unfiltered: Boolean,
)
