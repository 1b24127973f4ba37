package space.lorleno.clusternode.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import space.lorleno.clusternode.data.CatalogModel
import space.lorleno.clusternode.data.DownloadState

private class NoInstallableModelItem(
    private val totalRamMb: Long,
    private val freeSpaceMb: Long,
    private val smallest: CatalogModel?,
    private val download: DownloadState?,
    private val onCatalogDownload: (CatalogModel) -> Unit,
    private val incompatibilityReason: (CatalogModel) -> String?,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // Null when there is no smallest model or it has no incompatibility.
        val smallestReason = smallest?.let { incompatibilityReason(it) }
        val downloadRunning = download != null
        // Remembered so the same callback survives recomposition until smallest or the handler
        // changes; it does nothing when smallest is null.
        val onDownloadSmallest = remember(smallest, onCatalogDownload) {
            { if (smallest != null) onCatalogDownload(smallest) }
        }
        AucunModeleInstallable(
            totalRamMb = totalRamMb,
            freeSpaceMb = freeSpaceMb,
            smallest = smallest,
            smallestReason = smallestReason,
            downloadRunning = downloadRunning,
            onDownloadSmallest = onDownloadSmallest,
        )
    }
}
