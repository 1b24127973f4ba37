package space.lorleno.clusternode.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

private class EcranParlerRefusItem(
    private val refus: String,
    private val onOublierRefus: () -> Unit,
) : @Composable (LazyItemScope.() -> Unit) by (
    {
        /**
         * Refusal item with onOublierRefus as its forget action. Like the download item, it has no
         * placement animation.
         */
        Refus(
            message = refus,
            onOublier = onOublierRefus,
            modifier = Modifier.animateItem(placementSpec = null),
        )
    }
)
