/*
 * Applies the given principal comparator and, only when it reports a tie, orders catalog entries
 * by sizeBytes, smallest first.
 */
package space.lorleno.clusternode.node

import space.lorleno.clusternode.data.CatalogModel

class CandidatsSizeThenComparator(private val principal: Comparator<CatalogModel>) : Comparator<CatalogModel> {
    override fun compare(a: CatalogModel, b: CatalogModel): Int {
        val c = principal.compare(a, b)
        return if (c != 0) c else compareValues(a.sizeBytes, b.sizeBytes)
    }
}
