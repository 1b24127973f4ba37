/*
 * Holds the outcome of loading the catalog; callers match Ready to get a catalog, and the other
 * states give none.
 */
package space.lorleno.clusternode.data

/** État du catalogue des modèles : en chargement, prêt, ou en échec avec sa raison. */
sealed interface CatalogState {
    data object Loading : CatalogState
    data class Ready(val catalog: ModelCatalog) : CatalogState
    data class Failed(val message: String) : CatalogState
}
