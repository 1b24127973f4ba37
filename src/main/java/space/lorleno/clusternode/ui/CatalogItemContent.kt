package space.lorleno.clusternode.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import space.lorleno.clusternode.data.CatalogModel
import space.lorleno.clusternode.data.DownloadState

/** Item content for the catalog list; the recommended model is skipped. */
class CatalogItemContent(
    private val items: List<CatalogModel>,
    private val recommended: CatalogModel?,
    private val isCompatible: (CatalogModel) -> Boolean,
    private val estimateLabel: (CatalogModel) -> String,
    private val advisory: (CatalogModel) -> String?,
    private val tightWarning: (CatalogModel) -> String?,
    private val incompatibilityReason: (CatalogModel) -> String?,
    private val localIds: Set<String>,
    private val download: DownloadState?,
    private val partials: Map<String, Long>,
    private val onCatalogDownload: (CatalogModel) -> Unit,
) {

    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val model = items[index]
        // The recommended model keeps its index in the list but renders nothing here, so it is
        // never shown twice.
        if (model.id == recommended?.id) return
        // An advisory takes precedence over the tight warning. The download flag is set for any
        // download in progress, not only this model's. The click lambda is remembered per callback
        // and model, so the row gets the same instance across recompositions.
        CatalogRow(
            model,
            isCompatible(model),
            estimateLabel(model),
            advisory(model) ?: tightWarning(model),
            incompatibilityReason(model),
            model.id in localIds,
            download != null,
            partials[model.id],
            remember(onCatalogDownload, model) { { onCatalogDownload(model) } },
        )
    }
}
