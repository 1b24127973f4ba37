package space.lorleno.clusternode.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import space.lorleno.clusternode.audio.VoiceRecorder
import space.lorleno.clusternode.chat.ChatMedia
import space.lorleno.clusternode.chat.TelechargementMieux

private class EcranParlerStartAction(
    private val scope: CoroutineScope,
    private val recorder: VoiceRecorder,
    private val media: ChatMedia,
    private val etat: MutableState<EtatVoix>,
    private val erreur: MutableState<String?>,
    private val mieux: MutableState<TelechargementMieux?>,
) : () -> Unit by (
    {
        /**
         * Each call starts ecranParlerAction with the same captured scope, recorder and media, and
         * it writes through the same three mutable states.
         */
        ecranParlerAction(
            scope = scope,
            recorder = recorder,
            media = media,
            etat = etat,
            erreur = erreur,
            mieux = mieux,
        )
    }
)
