/*
 * Breaks ties of the wrapped pair comparator by the first element's sizeBytes, smallest first.
 */
package space.lorleno.clusternode.node

import space.lorleno.clusternode.data.CatalogModel

class CandidatsPairSizeThenComparator(
    private val principal: Comparator<Pair<CatalogModel, Any>>,
) : Comparator<Pair<CatalogModel, Any>> {
    override fun compare(a: Pair<CatalogModel, Any>, b: Pair<CatalogModel, Any>): Int {
        val c = principal.compare(a, b)
        // On a tie, sizes 10 and 20 give a negative result, so the entry of size 10 sorts first.
        return if (c != 0) c else compareValues(a.first.sizeBytes, b.first.sizeBytes)
    }
}
