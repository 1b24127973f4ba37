package space.lorleno.clusternode.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import space.lorleno.clusternode.chat.ChatUiState

private class EcranParlerEnTrainItem(
    private val etat: ChatUiState,
) : @Composable (LazyItemScope.() -> Unit) by (
    {
        /**
         * Shows the streaming reply held by the captured state. Unlike its neighbours, this item
         * has no animateItem.
         */
        EnTrainDEcrire(reponse = etat.streaming)
    }
)
