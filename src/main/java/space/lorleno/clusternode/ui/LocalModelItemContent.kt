package space.lorleno.clusternode.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import space.lorleno.clusternode.data.LocalModel

class LocalModelItemContent(
    private val items: List<LocalModel>,
    private val selectedModelId: String?,
    private val loadedModelId: String?,
    private val onSelect: (LocalModel) -> Unit,
    private val onDelete: (LocalModel) -> Unit,
) {

    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val model = items[index]
        // Selected and loaded are checked separately, so one row can be both. The lambdas are
        // remembered per callback and model, so they stay the same instances across
        // recompositions.
        ModelRow(
            model,
            model.id == selectedModelId,
            model.id == loadedModelId,
            remember(onSelect, model) { { onSelect(model) } },
            remember(onDelete, model) { { onDelete(model) } },
        )
    }
}
