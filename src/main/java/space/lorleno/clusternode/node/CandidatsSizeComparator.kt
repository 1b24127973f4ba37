/*
 * Orders catalog entries by sizeBytes ascending, so the smallest entry sorts first.
 */
package space.lorleno.clusternode.node

import space.lorleno.clusternode.data.CatalogModel

class CandidatsSizeComparator : Comparator<CatalogModel> {
    override fun compare(a: CatalogModel, b: CatalogModel) =
        compareValues(a.sizeBytes, b.sizeBytes)
}
