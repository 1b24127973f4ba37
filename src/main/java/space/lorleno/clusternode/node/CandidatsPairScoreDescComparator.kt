/*
 * Orders candidate pairs by the first element's scoreQualite, highest first; the pair's second
 * value never affects the order.
 */
package space.lorleno.clusternode.node

import space.lorleno.clusternode.data.CatalogModel

class CandidatsPairScoreDescComparator : Comparator<Pair<CatalogModel, Any>> {
    override fun compare(a: Pair<CatalogModel, Any>, b: Pair<CatalogModel, Any>) =
        compareValues(b.first.scoreQualite, a.first.scoreQualite)
}
