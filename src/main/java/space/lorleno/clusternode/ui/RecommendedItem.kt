package space.lorleno.clusternode.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import space.lorleno.clusternode.data.CatalogModel
import space.lorleno.clusternode.data.DownloadState

private class RecommendedItem(
    private val recommendationReason: (CatalogModel) -> String,
    private val recommended: CatalogModel,
    private val estimateLabel: (CatalogModel) -> String,
    private val tightWarning: (CatalogModel) -> String?,
    private val localIds: Set<String>,
    private val download: DownloadState?,
    private val partials: Map<String, Long>,
    private val selectedModelId: String,
    private val onCatalogDownload: (CatalogModel) -> Unit,
    private val onSelect: (String) -> Unit,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        val reason = recommendationReason(recommended)
        val estimate = estimateLabel(recommended)
        val warning = tightWarning(recommended)
        // Installed means the id is among the local ids, whatever download is running.
        val isInstalled = localIds.contains(recommended.id)
        // True while any download runs, not only one for the recommended model.
        val downloadRunning = download != null
        // Null when this model has no partially downloaded bytes.
        val partialBytes = partials[recommended.id]
        val isSelected = recommended.id == selectedModelId
        // Both callbacks are remembered per handler and model so recomposition keeps the same
        // instances; a new recommended model rebuilds them.
        val onDownloadRecommended = remember(onCatalogDownload, recommended) {
            { onCatalogDownload(recommended) }
        }
        val onSelectRecommended = remember(onSelect, recommended) {
            { onSelect(recommended.id) }
        }
        RecommendedPanel(
            recommended = recommended,
            reason = reason,
            estimate = estimate,
            tightWarning = warning,
            isInstalled = isInstalled,
            downloadRunning = downloadRunning,
            partialBytes = partialBytes,
            isSelected = isSelected,
            onDownloadRecommended = onDownloadRecommended,
            onSelectRecommended = onSelectRecommended,
        )
    }
}
