package space.lorleno.clusternode.ui

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import space.lorleno.clusternode.chat.ChatMedia
import space.lorleno.clusternode.chat.ChatUiState

/**
 * Composable content that passes its fourteen captured values unchanged to ecranParlerContent.
 * Every value is a val fixed at construction. A callback or modifier that changes later is not
 * seen, so a fresh instance is needed to pick it up.
 */
private class EcranParlerContentLambda(
    private val state: ChatUiState,
    private val media: ChatMedia,
    private val titre: String,
    private val onEnvoyer: (String, ChatImage?) -> Unit,
    private val onEnregistrer: () -> Unit,
    private val onArreter: () -> Unit,
    private val onAnnuler: () -> Unit,
    private val onOublierRefus: () -> Unit,
    private val onMediaChoisi: (Uri?) -> Unit,
    private val onAnnulerMieux: () -> Unit,
    private val onRetourMieux: () -> Unit,
    private val onAnnulerEnvoi: () -> Unit,
    private val onCopier: () -> Unit,
    private val onSupprimer: () -> Unit,
    private val modifier: Modifier,
) : @Composable (() -> Unit) by (
    {
        ecranParlerContent(
            state = state,
            media = media,
            titre = titre,
            onEnvoyer = onEnvoyer,
            onEnregistrer = onEnregistrer,
            onArreter = onArreter,
            onAnnuler = onAnnuler,
            onOublierRefus = onOublierRefus,
            onMediaChoisi = onMediaChoisi,
            onAnnulerMieux = onAnnulerMieux,
            onRetourMieux = onRetourMieux,
            onAnnulerEnvoi = onAnnulerEnvoi,
            onCopier = onCopier,
            onSupprimer = onSupprimer,
            modifier = modifier,
        )
    }
)
