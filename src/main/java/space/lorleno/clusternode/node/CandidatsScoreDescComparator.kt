/*
 * Orders catalog entries by scoreQualite, highest first, by passing b before a to compareValues.
 */
package space.lorleno.clusternode.node

import space.lorleno.clusternode.data.CatalogModel

class CandidatsScoreDescComparator : Comparator<CatalogModel> {
    override fun compare(a: CatalogModel, b: CatalogModel) =
        compareValues(b.scoreQualite, a.scoreQualite)
}
