package space.lorleno.clusternode.ui

import androidx.compose.foundation.lazy.LazyListScope
import java.io.File
import space.lorleno.clusternode.chat.ChatMedia
import space.lorleno.clusternode.chat.ChatUiState

/**
 * Binds the state, media and callbacks once, so the list content becomes a value that passes each
 * LazyListScope on to ecranParlerLazyList.
 */
private class EcranParlerLazyListLambda(
    private val state: ChatUiState,
    private val media: ChatMedia,
    private val chercherImage: (String) -> File,
    private val onAnnulerMieux: () -> Unit,
    private val onOublierRefus: () -> Unit,
) : (LazyListScope) -> Unit by (
    { scope ->
        ecranParlerLazyList(
            state = state,
            media = media,
            chercherImage = chercherImage,
            onAnnulerMieux = onAnnulerMieux,
            onOublierRefus = onOublierRefus,
            scope = scope,
        )
    }
)
