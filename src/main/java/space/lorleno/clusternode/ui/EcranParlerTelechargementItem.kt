package space.lorleno.clusternode.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import space.lorleno.clusternode.chat.TelechargementMieux

private class EcranParlerTelechargementItem(
    private val avancee: TelechargementMieux,
    private val onAnnulerMieux: () -> Unit,
) : @Composable (LazyItemScope.() -> Unit) by (
    {
        /**
         * A null placementSpec keeps the item's appear and disappear animations but drops the
         * animation of position changes.
         */
        TelechargementDuMieux(
            avancee = avancee,
            onAnnuler = onAnnulerMieux,
            modifier = Modifier.animateItem(placementSpec = null),
        )
    }
)
