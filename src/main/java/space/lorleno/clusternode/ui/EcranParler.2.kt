package space.lorleno.clusternode.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File
import java.util.UUID
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import space.lorleno.clusternode.audio.VoiceRecorder
import space.lorleno.clusternode.chat.ChatMedia
import space.lorleno.clusternode.chat.ChatTurn
import space.lorleno.clusternode.chat.ChatUiState
import space.lorleno.clusternode.chat.MediaUiState

private fun saisieValue(state: MutableState<TextFieldValue>): TextFieldValue = state.value

private fun pieces(state: MutableState<List<Uri>>): List<Uri> = state.value

private fun menuOuvert(state: MutableState<Boolean>): Boolean = state.value

private fun setMenuOuvert(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun demande(state: MutableState<Demande?>): Demande? = state.value

private fun estEnDictee(state: MutableState<Boolean>): Boolean = state.value

private fun setEstEnDictee(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun alerte(state: MutableState<String?>): String? = state.value

private fun photoUri(state: MutableState<Uri?>): Uri? = state.value

// Ajoute les photos choisies (4 au plus) et demande le modèle de vision s'il manque.
private fun joindre(
    pieces: MutableState<List<Uri>>,
    media: State<MediaUiState>,
    demande: MutableState<Demande?>,
    alerte: MutableState<String?>,
    uris: List<Uri>,
) {
    if (uris.isEmpty()) return
    // Earlier attachments come first, so they win over new ones: duplicate URIs are dropped and
    // only the first four are kept. With 3 attached and 3 picked, the result is 4.
    setPieces(pieces, (pieces(pieces) + uris).distinct().take(4))
    // The photos stay attached even when vision isn't ready. The prompt below only asks for the
    // model.
    if (mediaState(media).visionReady) return
    if (mediaState(media).visionPossible) {
        // No new request is made while a download is already running.
        if (mediaState(media).download == null) setDemande(demande, Demande.PHOTOS)
    } else {
        setAlerte(alerte, "Le modèle de ce téléphone ne lit pas les photos.")
    }
}

private fun prendrePhoto(
    context: Context,
    launcher: ManagedActivityResultLauncher<Uri, Boolean>,
    photoUri: MutableState<Uri?>,
) {
    val dossier = File(context.cacheDir, "photos").apply { mkdirs() }
    val fichier = File(dossier, "${UUID.randomUUID()}.jpg")
    // The authority must match the FileProvider declared as package name plus ".files".
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", fichier)
    // The URI is stored before launching so the result callback can find the file the camera
    // writes into.
    setPhotoUri(photoUri, uri)
    launcher.launch(uri)
}

private fun ecouter(levels: SnapshotStateList<Float>, recorder: VoiceRecorder, alerte: MutableState<String?>) {
    // Each recording starts with empty levels.
    levels.clear()
    recorder.start().onFailure { setAlerte(alerte, "Le micro ne répond pas.") }
}

private fun dicter(
    recorder: VoiceRecorder,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    media: State<MediaUiState>,
    demande: MutableState<Demande?>,
    levels: SnapshotStateList<Float>,
    alerte: MutableState<String?>,
) {
    when {
        // The transcription model is checked before the microphone permission, so the permission
        // is never asked for while the model is missing.
        !mediaState(media).transcriptionReady -> setDemande(demande, Demande.DICTEE)
        !recorder.hasPermission() -> launcher.launch(Manifest.permission.RECORD_AUDIO)
        else -> ecouter(levels, recorder, alerte)
    }
}

// Arrête l'enregistrement, transcrit la voix et l'ajoute à la saisie.
private fun finirDictee(
    scope: CoroutineScope,
    recorder: VoiceRecorder,
    chatMedia: ChatMedia,
    enDictee: MutableState<Boolean>,
    alerte: MutableState<String?>,
    saisie: MutableState<TextFieldValue>,
) {
    scope.launch {
        // The flag stays true for both the stop and the transcription. The finally block resets it
        // even on an early return or an exception.
        setEstEnDictee(enDictee, true)
        try {
            // A null from stop ends quietly, with no alert.
            val texte = recorder.stop() ?: return@launch
            chatMedia.transcribe(texte)
                .onSuccess { transcription ->
                    val dit = transcription.text.trim()
                    if (dit.isEmpty()) setAlerte(alerte, "Rien entendu.") else {
                        // Trailing spaces in the input are dropped so exactly one space joins the
                        // two texts. "Salut  " plus "ça va" gives "Salut ça va", with the cursor
                        // at the end.
                        val debut = saisieValue(saisie).text.trimEnd()
                        val complet = if (debut.isEmpty()) dit else "$debut $dit"
                        setSaisie(saisie, TextFieldValue(complet, TextRange(complet.length)))
                    }
                }
                .onFailure {
                    // This clears the error kept by chatMedia, so only the local alert reports the
                    // failure.
                    chatMedia.clearError()
                    setAlerte(alerte, "La dictée n’a pas abouti.")
                }
        } finally {
            setEstEnDictee(enDictee, false)
        }
    }
}

private fun LazyListScope.remplirFil(state: ChatUiState, media: ChatMedia, onRetry: (ChatTurn) -> Unit, onDownloadBetterModel: () -> Unit, onCancelBetterModel: () -> Unit) {
    // Keying by turn id keeps each row's state when turns are added or removed.
    items(state.turns, key = { it.id }) { turn ->
        turn.Item(state, media, onRetry)
    }
    state.mieuxTelechargement?.let { download ->
        item { MieuxTelechargementItem(download, onDownloadBetterModel) }
    }
    state.mieuxRefus?.let { refus ->
        item { MieuxRefusItem(refus, onCancelBetterModel) }
    }
    // A streaming reply takes precedence. The busy item shows only when nothing is streaming.
    if (state.streaming.isNotEmpty()) {
        item { StreamingItem(state) }
    } else if (state.busy) {
        item { BusyItem(state) }
    }
}

private fun telechargerVision(media: ChatMedia, demande: MutableState<Demande?>) {
    // The request is cleared first, so its prompt closes as the download starts.
    setDemande(demande, null)
    media.startVisionDownload()
}

private fun telechargerTranscription(media: ChatMedia, demande: MutableState<Demande?>) {
    setDemande(demande, null)
    media.startTranscriptionDownload()
}

private fun envoyer(visionManquante: Boolean, onSend: (String, List<Uri>) -> Unit, media: State<MediaUiState>, demande: MutableState<Demande?>, saisie: MutableState<TextFieldValue>, pieces: MutableState<List<Uri>>) {
    if (!visionManquante) {
        // Text is trimmed. A message goes out if it has text or photos, and both are cleared after
        // sending.
        val value = saisieValue(saisie).text.trim(); if (value.isNotEmpty() || pieces(pieces).isNotEmpty()) { onSend(value, pieces(pieces)); setSaisie(saisie, TextFieldValue("", TextRange.Zero)); setPieces(pieces, emptyList()) }
    } else if (mediaState(media).visionPossible && mediaState(media).download == null) setDemande(demande, Demande.PHOTOS)
}

private fun enregistrerDictee(scope: CoroutineScope, recorder: VoiceRecorder) { scope.launch { recorder.start() } }

private fun finirDicteeClic(scope: CoroutineScope, recorder: VoiceRecorder, media: ChatMedia, enDictee: MutableState<Boolean>, alerte: MutableState<String?>, saisie: MutableState<TextFieldValue>) { finirDictee(scope, recorder, media, enDictee, alerte, saisie) }

private fun ouvrirGalerie(launcher: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>, menu: MutableState<Boolean>) { setMenuOuvert(menu, false); launcher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }

private fun ouvrirCamera(context: Context, permissionCamera: ManagedActivityResultLauncher<String, Boolean>, menu: MutableState<Boolean>, prisePhoto: ManagedActivityResultLauncher<Uri, Boolean>, photoUri: MutableState<Uri?>) { setMenuOuvert(menu, false); if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) prendrePhoto(context, prisePhoto, photoUri) else permissionCamera.launch(Manifest.permission.CAMERA) }

// Taille en Mo, arrondie à la dizaine.
private fun mo(octets: Long): String =
    if (octets <= 0L) "un modèle" else "${(octets / 1e6 / 10).roundToInt() * 10} Mo"
