/*
 * Shows, as one lazy-list item, a device section with three facts: free disk space, total memory
 * and how many models are present. The class implements the composable item-content function type,
 * so an instance can be passed wherever a lazy list takes item content, and its values are fixed
 * when it is built.
 */
package space.lorleno.clusternode.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import space.lorleno.clusternode.data.LocalModel

private class SectionPapierItem(
    private val freeSpaceMb: Long,
    private val totalRamMb: Long,
    private val models: List<LocalModel>,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        SectionPapier("Sur cet appareil", Modifier.padding(top = 20.dp)) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Fait(label = "Disque libre", valeur = "$freeSpaceMb Mo", detail = "restant")
                Fait(label = "Mémoire", valeur = "$totalRamMb Mo", detail = "totale")
                // The count is the list size, so an empty list shows "0".
                Fait(label = "Fichiers", valeur = models.size.toString(), detail = "présents")
            }
        }
    }
}
