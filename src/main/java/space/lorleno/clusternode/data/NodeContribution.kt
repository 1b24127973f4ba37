package space.lorleno.clusternode.data

/**
 * Bilan de contribution du noeud : ce que CE téléphone a fait.
 */
data class NodeContribution(
    val jobs: Int = 0,
    val tokens: Long = 0,
    val workMs: Long = 0,
    /** première contribution, 0 = aucune */
    val since: Long = 0,
) {
    /**
     * Only jobs and tokens count; a non-zero workMs or since alone still gives false.
     */
    val hasAny get() = jobs > 0 || tokens > 0
}
