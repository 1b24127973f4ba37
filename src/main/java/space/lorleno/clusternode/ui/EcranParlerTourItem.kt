package space.lorleno.clusternode.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import space.lorleno.clusternode.chat.ChatMedia
import space.lorleno.clusternode.chat.ChatTurn
import space.lorleno.clusternode.chat.ChatUiState

/**
 * Rendu d'un tour de conversation dans la liste de discussion :
 * délègue à [Tour], câblé à l'action média de [EcranParler] ;
 * l'item s'anime en fondu, sans animation de placement.
 */
internal class EcranParlerTourItem(
    private val items: List<ChatTurn>,
    private val etat: ChatUiState,
    private val media: ChatMedia,
    private val onMieuxRepondre: (Int) -> Unit,
) {
    /**
     * i must be a valid index into items, otherwise items[i] throws; the caller supplies the scope
     * so animateItem can be reached.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // remember(media) builds a new EcranParlerMediaAction only when media changes, so
        // recompositions keep the same instance; placementSpec = null keeps the fade but disables
        // move animation.
        Tour(
            turn = items[i],
            etat = etat,
            media = remember(media) { EcranParlerMediaAction(media) },
            onMieuxRepondre = onMieuxRepondre,
            modifier = with(scope) { Modifier.animateItem(placementSpec = null) },
        )
    }
}
