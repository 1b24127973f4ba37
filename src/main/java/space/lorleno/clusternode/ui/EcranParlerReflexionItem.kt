package space.lorleno.clusternode.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import space.lorleno.clusternode.chat.ChatUiState

private class EcranParlerReflexionItem(
    private val etat: ChatUiState,
) : @Composable (LazyItemScope.() -> Unit) by (
    {
        /**
         * The label switches to the longer-thinking text while mieuxEnCours is true. Moves within
         * the list are not animated.
         */
        EnCours(
            texte = if (etat.mieuxEnCours) "Il réfléchit plus longtemps" else "Il réfléchit",
            modifier = Modifier.animateItem(placementSpec = null),
        )
    }
)
