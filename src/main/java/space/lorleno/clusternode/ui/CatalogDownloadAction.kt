package space.lorleno.clusternode.ui

import space.lorleno.clusternode.data.CatalogModel

/**
 * Binds one catalog model; invoking hands the whole model to onCatalogDownload.
 */
private class CatalogDownloadAction(
    private val onCatalogDownload: (CatalogModel) -> Unit,
    private val model: CatalogModel,
) : () -> Unit {
    override fun invoke() = onCatalogDownload(model)
}
