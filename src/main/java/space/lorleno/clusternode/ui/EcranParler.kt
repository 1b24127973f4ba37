/*
 * Renders the chat screen and keeps its local UI state: the text being typed, attached images, the
 * attach sheet, one pending model-download request, dictation progress and a dismissable refusal
 * message. EcranParler owns that state and passes MutableState handles to plain helper functions,
 * so picker, camera and permission callbacks can change it outside composition. Sending photos
 * needs the vision model. Dictating needs the transcription model, then the microphone permission,
 * then a recording that is stopped and transcribed into the input. The conversation goes through
 * conversation, Tour and Reponse, where separerReflexion splits the model's reasoning from its
 * answer and sansMarkdown flattens Markdown.
 */
package space.lorleno.clusternode.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File
import java.util.Locale
import java.util.UUID
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import space.lorleno.clusternode.audio.RecorderState
import space.lorleno.clusternode.audio.Recording
import space.lorleno.clusternode.audio.VoiceRecorder
import space.lorleno.clusternode.chat.ChatMedia
import space.lorleno.clusternode.chat.ChatTurn
import space.lorleno.clusternode.chat.ChatUiState
import space.lorleno.clusternode.chat.MediaUiState
import space.lorleno.clusternode.chat.ModeleMeilleur
import space.lorleno.clusternode.chat.Routage
import space.lorleno.clusternode.chat.TelechargementMieux
import space.lorleno.clusternode.chat.TurnRole
import space.lorleno.clusternode.chat.TurnRoute
import space.lorleno.clusternode.ui.theme.ClusterTheme
import space.lorleno.clusternode.ui.theme.ClusterType
import space.lorleno.clusternode.ui.theme.Espace
import space.lorleno.clusternode.ui.theme.Rayon
import space.lorleno.clusternode.ui.theme.Taille

// La racine de l’écran. Elle possède la saisie, les images jointes, la
// feuille d’ajout et la demande de téléchargement en cours ; le reste, elle
// le laisse dessiner aux composants plus bas.
@Composable
fun EcranParler(
    etat: ChatUiState,
    media: ChatMedia,
    titre: String?,
    onEnvoyer: (String, List<Uri>) -> Unit,
    onConfirmerParc: () -> Unit,
    onAnnulerConfirmation: () -> Unit,
    onArreter: () -> Unit,
    onEffacer: () -> Unit,
    onMieuxRepondre: (String) -> Unit,
    onConfirmerReseau: () -> Unit,
    onAnnulerReseau: () -> Unit,
    onAnnulerMieux: () -> Unit,
    onRevenirAuRapide: () -> Unit,
    onOublierRefus: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // TextFieldValue rather than String keeps the cursor and selection across recompositions.
    // Plain remember means the draft is not restored if the activity is recreated.
    var saisie by remember { mutableStateOf(TextFieldValue("")) }
    // Kept as a MutableState object, not only a delegate, because joindre receives this handle
    // from the picker and camera callbacks and writes the list through it. The delegate on the
    // next line reads and writes the same state.
    val jointesEtat = remember { mutableStateOf(listOf<Uri>()) }
    var jointes by jointesEtat
    var feuilleOuverte by remember { mutableStateOf(false) }
    // Un seul téléchargement demandé à la fois.
    val demandeEtat = remember { mutableStateOf<Demande?>(null) }
    // Delegate over demandeEtat. telechargerVision, telechargerTranscription, joindre and dicter
    // write the handle directly, so both views share one value.
    var demande by demandeEtat
    // True from the moment a stopped recording is handed to transcription until that call returns
    // or fails. It drives the waiting line and the Ecrit form of the wave.
    var dicteeEnCours by remember { mutableStateOf(false) }
    // Text shown by Refus; null hides it. Permission refusals, joindre, ecouter and a failed
    // transcription all write here, and each new message replaces the previous one.
    val refusEtat = remember { mutableStateOf<String?>(null) }
    var messageRefus by refusEtat
    // La photo ne se rend pas par le sélecteur : on note ici où l’appareil
    // a promis de l’écrire, le temps que l’autre écran rende la main.
    val photoEnAttenteEtat = rememberSaveable { mutableStateOf<Uri?>(null) }
    // Cleared in the camera callback before the photo is attached, so a later result cannot pick
    // up an old URI.
    var photoEnAttente by photoEnAttenteEtat
    // La vague : les niveaux du micro relevés pendant qu’on parle.
    val niveauxMicro = remember { mutableStateListOf<Float>() }
    // Shared by the LazyColumn and the two scroll effects below, which move it to the newest row.
    val curseur = rememberLazyListState()
    val contexte = LocalContext.current
    // Scope tied to this composition. The finish and discard dictation coroutines launched in it
    // are cancelled when the screen leaves composition.
    val portee = rememberCoroutineScope()
    // Collected as a State object so joindre and dicter read the media state current at callback
    // time, not a value captured at an earlier recomposition.
    val etatMediaEtat = media.state.collectAsState()
    val etatMedia by etatMediaEtat
    val enregistreuse = media.recorder
    // Recomputed on each recomposition from the recorder's state flow. Only
    // RecorderState.Recording counts as listening, so any other state ends the level-sampling
    // effect below.
    val enEcoute = enregistreuse.state.collectAsState().value is RecorderState.Recording

    // Le sélecteur système : aucune permission à demander.
    val photos = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(MAX_PHOTOS),
    ) { uris -> joindre(jointesEtat, etatMediaEtat, demandeEtat, refusEtat, uris) }

    // L’appareil photo écrit dans l’URI qu’on lui a confiée et ne rend
    // qu’un succès ou un échec.
    val photoPrise = rememberLauncherForActivityResult(
        ActivityResultContracts.TakePicture(),
    ) { prise ->
        val uri = photoEnAttente
        // Read, then clear, the pending URI before using it. On cancel or failure (prise false)
        // nothing is attached and the URI is simply forgotten.
        photoEnAttente = null
        if (prise && uri != null) joindre(jointesEtat, etatMediaEtat, demandeEtat, refusEtat, listOf(uri))
    }
    // Launched only from the attach sheet when CAMERA is not yet granted. A grant goes straight on
    // to the capture, and a refusal points the user to the photo picker instead.
    val autoriserPhoto = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { ok ->
        if (ok) prendrePhoto(contexte, photoPrise, photoEnAttenteEtat)
        else messageRefus = "Sans l’appareil photo, il faut choisir dans Photos."
    }

    // Le micro : sans lui, pas de dictée, et un court mot le dit.
    val autoriserMic = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { ok ->
        if (ok) ecouter(niveauxMicro, enregistreuse, refusEtat)
        else messageRefus = "Sans le micro, la dictée ne peut pas t’entendre."
    }

    // Pendant l’écoute, on relève le niveau du micro toutes les 90 ms.
    LaunchedEffect(enEcoute) {
        // The effect restarts whenever enEcoute changes. When listening stops, the new run returns
        // at once and the previous loop is cancelled at its delay, so at most one sampling loop
        // runs.
        if (!enEcoute) return@LaunchedEffect
        // Reset for each listening session, so the room noise at the start of a new session is
        // skipped again.
        var entendu = false
        while (true) {
            // Reads the recorder's current level on each tick instead of collecting a flow, so the
            // wave gets exactly one sample every 90 ms.
            val niveau = enregistreuse.level.value
            // Sous le seuil, c’est le souffle de la pièce : la vague ne
            // commence qu’à la première vraie voix.
            if (niveau > SEUIL_VOIX) entendu = true
            if (entendu) {
                niveauxMicro.add(niveau)
                // Keeps the newest 160 samples. At one sample every 90 ms, the wave covers about
                // 14.4 s, and older samples drop off the front.
                if (niveauxMicro.size > 160) niveauxMicro.removeAt(0)
            }
            delay(90)
        }
    }
    // Runs once for the screen's lifetime. onDispose hands a recorder in any state other than Idle
    // to cancelListening when the screen leaves composition, and leaves an Idle one alone.
    DisposableEffect(Unit) { onDispose { if (enregistreuse.state.value !is RecorderState.Idle) enregistreuse.cancelListening() } }

    // Dès que le modèle attendu est prêt (ou qu’il n’y a plus d’images),
    // la demande se retire.
    LaunchedEffect(etatMedia.visionReady, etatMedia.transcriptionReady, jointes.isEmpty()) {
        // demande is read here but is not a key, so this check runs only when readiness or
        // emptiness changes. Example: with PHOTOS requested, removing the last image flips
        // jointes.isEmpty() to true and the banner goes away.
        if (demande == Demande.PHOTOS && (etatMedia.visionReady || jointes.isEmpty())) demande = null
        if (demande == Demande.DICTEE && etatMedia.transcriptionReady) demande = null
    }

    // La liste suit la fin de la conversation : à chaque nouveau tour, puis
    // pendant que la réponse s’écrit.
    LaunchedEffect(etat.turns.size) {
        // Counts the streaming row as one past the turns. With 5 turns while a reply streams,
        // dernier is 6 and the list scrolls to index 5; with 5 turns and no stream, it scrolls to
        // index 4.
        val dernier = etat.turns.size + if (etat.streaming.isNotEmpty()) 1 else 0
        // Guards the empty case, where dernier - 1 would be -1.
        if (dernier > 0) curseur.animateScrollToItem(dernier - 1)
    }
    // Keyed on the text length, so it fires as each chunk arrives. scrollToItem jumps without
    // animation, once per length change.
    LaunchedEffect(etat.streaming.length) {
        // Scrolls only once the list holds more items than turns, which means a row exists at
        // index turns.size to scroll to.
        if (etat.streaming.isNotEmpty() &&
            curseur.layoutInfo.totalItemsCount > etat.turns.size
        ) {
            curseur.scrollToItem(etat.turns.size)
        }
    }

    // Le clavier est pris en compte ici, sur toute la colonne.
    Column(
        modifier = modifier.fillMaxSize().imePadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // horsLigne stays true until the first turn and swaps Effacer for a label with no click
        // handler. The help mark depends only on whether a best model is known.
        EnTete(
            modele = titre,
            horsLigne = etat.turns.isEmpty(),
            surEffacer = onEffacer,
            aideOuverte = etat.meilleur != null,
        )
        Filet()
        // Tant que rien n’est dit, l’accueil — sauf pendant un téléchargement.
        Box(
            modifier = Modifier.weight(1f),
            contentAlignment = Alignment.TopStart,
        ) {
            // The welcome text shows only with no turns, no stream and a loaded state. During a
            // media download the box stays blank. Before loading, the list branch is used with
            // whatever rows it has.
            if (etat.turns.isEmpty() && etat.streaming.isEmpty() && etat.loaded) {
                if (etatMedia.download == null) Accueil()
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxSize().margePage(),
                    state = curseur,
                    contentPadding = PaddingValues(top = Espace.section, bottom = Espace.section),
                    verticalArrangement = Arrangement.spacedBy(Espace.souffle),
                ) { conversation(etat, media, onMieuxRepondre, onAnnulerMieux, onOublierRefus) }
            }
        }

        // Le téléchargement en cours, qu’on peut annuler.
        etatMedia.download?.let { TelechargementDuMieux(it, onAnnuler = { media.cancelDownload() }, modifier = Modifier.margePage().padding(bottom = Espace.section)) }

        // Ce qu’il faut télécharger avant de lire une photo ou de dicter.
        when (demande) {
            null -> {}
            // The size comes from mo. For example, 1_234_000_000 bytes gives 1234, then 123.4,
            // rounded to 123, then times 10, so it reads 1230 Mo. A zero or negative size reads
            // "un modèle". Télécharger clears the request before starting the download.
            Demande.PHOTOS -> ATelecharger(
                texte = "Pour lire les photos, ce téléphone doit d’abord télécharger " +
                    "${mo(etatMedia.visionBytes)}.",
                surTelecharger = { telechargerVision(media, demandeEtat) },
                surPlusTard = { demande = null },
            )
            // Same banner for the transcription model. Both buttons clear demande, and Télécharger
            // also starts the download.
            Demande.DICTEE -> ATelecharger(
                texte = "Pour écrire ce que tu dis, ce téléphone doit d’abord " +
                    "télécharger ${mo(etatMedia.transcriptionBytes)}.",
                surTelecharger = { telechargerTranscription(media, demandeEtat) },
                surPlusTard = { demande = null },
            )
        }

        // La sortie vers le parc, à confirmer.
        etat.confirmation?.let { SortieDeDonnees(it, onConfirmerParc, onAnnulerConfirmation) }

        // Le passage par le réseau de cet appareil, à confirmer.
        etat.confirmationReseau?.let { SurDonneesMobiles(it, onConfirmerReseau, onAnnulerReseau) }

        // Qui répond, et le retour au modèle rapide.
        QuiParle(etat, onRevenirAuRapide)

        // Un refus à afficher, puis l’attente pendant que la dictée s’écrit.
        messageRefus?.let { Refus(it, onFermer = { messageRefus = null }, modifier = Modifier.margePage().padding(top = Espace.bloc)) }
        // Shown only while onFinir is waiting on media.transcribe.
        if (dicteeEnCours) {
            EnCours("Il écrit ce que tu as dit", modifier = Modifier.fillMaxWidth().margePage().padding(top = Espace.bloc))
        }

        // Des images jointes sans modèle de vision prêt : l’envoi est bloqué.
        val bloque = jointes.isNotEmpty() && !etatMedia.visionReady

        // La vague de la dictée : pendant l’écoute, puis pendant l’écriture.
        val dictee = when {
            // Copies the snapshot list so the composer gets a plain List for this frame. The same
            // samples stay visible while the text is being written, because ecouter clears them
            // only at the next start.
            enEcoute -> Dictee.Ecoute(niveauxMicro.toList())
            dicteeEnCours -> Dictee.Ecrit(niveauxMicro.toList())
            else -> null
        }
        // Wires the input bar. Each callback either updates this screen's state or forwards to the
        // caller, and the when blocks choose the micro and envoi states by priority.
        Composeur(
            valeur = saisie,
            onValeur = { saisie = it },
            jointes = jointes,
            onRetirer = { retiree -> jointes = jointes - retiree },
            avecPieces = feuilleOuverte,
            onPlus = { feuilleOuverte = true },
            micro = when {
                // The microphone is shown off while any download runs and transcription is not
                // ready, whichever model that download is for.
                etatMedia.download != null && !etatMedia.transcriptionReady ->
                    Micro.ETEINT
                // MARQUE while the dictation banner is asking for the transcription model.
                demande == Demande.DICTEE -> Micro.MARQUE
                else -> Micro.REPOS
            },
            onMicro = { dicter(enregistreuse, autoriserMic, etatMediaEtat, demandeEtat, niveauxMicro, refusEtat) },
            envoi = when {
                // Busy comes first, so a running reply always offers ARRET, even with blocked
                // images or an empty input.
                etat.busy -> Envoi.ARRET
                // BLOQUE is checked before VIDE. Attached images without a ready vision model
                // block sending even when text is present.
                bloque -> Envoi.BLOQUE
                // Blank text counts as empty only with no images. A single photo with the vision
                // model ready makes sending PRET.
                saisie.text.isBlank() && jointes.isEmpty() -> Envoi.VIDE
                else -> Envoi.PRET
            },
            onEnvoyer = {
                if (bloque) {
                    // A blocked send asks for the vision model, unless a download is already
                    // running, in which case the tap changes nothing.
                    if (etatMedia.download == null) demande = Demande.PHOTOS
                } else {
                    // The raw text is passed as typed, together with the current images, and both
                    // are cleared right after the call.
                    onEnvoyer(saisie.text, jointes)
                    saisie = TextFieldValue("")
                    jointes = emptyList()
                }
            },
            onArreter = onArreter,
            dictee = dictee,
            onJeter = {
                portee.launch { enregistreuse.endAndTranscribe() }
            },
            onFinir = {
                portee.launch {
                    // A null from stop ends here, without showing the waiting line.
                    val prise: Recording = enregistreuse.stop() ?: return@launch
                    // Set only once a recording exists, so EnCours and the Ecrit wave appear only
                    // while transcription runs.
                    dicteeEnCours = true
                    try {
                        // getOrThrow turns a failed Result into the exception caught below. Its
                        // message becomes the refusal text, and a null message leaves the line
                        // hidden.
                        val texte = media.transcribe(prise).getOrThrow().text
                        // Appended right after the current text with nothing inserted between
                        // them. A blank transcription leaves the input as it was.
                        if (texte.isNotBlank()) saisie = TextFieldValue(saisie.text + texte)
                    } catch (erreur: Exception) {
                        messageRefus = erreur.message
                    } finally {
                        // Reset in every outcome: success, blank result or exception.
                        dicteeEnCours = false
                    }
                }
            },
        )
    }

    // Drawn after the Column so the sheet sits above the screen content. Each choice closes the
    // sheet before doing anything else.
    if (feuilleOuverte) FeuilleJoindre(
        onPhotos = {
            feuilleOuverte = false
            photos.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
        },
        onAppareil = {
            feuilleOuverte = false
            // La permission de l’appareil photo n’est demandée qu’au besoin.
            if (ContextCompat.checkSelfPermission(contexte, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED
            ) prendrePhoto(contexte, photoPrise, photoEnAttenteEtat)
            else autoriserPhoto.launch(Manifest.permission.CAMERA)
        },
        onFermer = { feuilleOuverte = false },
    )
}

/**
 * Passed to the system picker as its selection limit. joindre also caps the combined list at 4,
 * and that cap includes camera captures.
 */
private const val MAX_PHOTOS = 4

// Niveau du micro au-dessus duquel on considère qu’on parle.
private const val SEUIL_VOIX = 0.04f

private fun saisieValue(state: MutableState<TextFieldValue>): TextFieldValue = state.value

private fun pieces(state: MutableState<List<Uri>>): List<Uri> = state.value

private fun menuOuvert(state: MutableState<Boolean>): Boolean = state.value

private fun setMenuOuvert(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun demande(state: MutableState<Demande?>): Demande? = state.value

private fun estEnDictee(state: MutableState<Boolean>): Boolean = state.value

private fun setEstEnDictee(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun alerte(state: MutableState<String?>): String? = state.value

private fun photoUri(state: MutableState<Uri?>): Uri? = state.value

private fun setPhotoUri(state: MutableState<Uri?>, value: Uri?) { state.value = value }

private fun setSaisie(state: MutableState<TextFieldValue>, value: TextFieldValue) { state.value = value }

/**
 * This setter and its neighbours read or write a MutableState handle, so the non-composable
 * functions below can change the screen's state from launcher callbacks.
 */
private fun setPieces(state: MutableState<List<Uri>>, value: List<Uri>) { state.value = value }

private fun setDemande(state: MutableState<Demande?>, value: Demande?) { state.value = value }

private fun setAlerte(state: MutableState<String?>, value: String?) { state.value = value }

/**
 * Reads the collected media state at call time, so each check in joindre and dicter sees the
 * current value.
 */
private fun mediaState(state: State<MediaUiState>): MediaUiState = state.value

// Ajoute les photos choisies (4 au plus) et demande le modèle de vision s'il manque.
private fun joindre(
    pieces: MutableState<List<Uri>>,
    media: State<MediaUiState>,
    demande: MutableState<Demande?>,
    alerte: MutableState<String?>,
    uris: List<Uri>,
) {
    // An empty result, such as a picker closed without a choice, leaves everything as it was.
    if (uris.isEmpty()) return
    // Merges, drops duplicates and keeps the first four. With 3 attached and 3 picked, one of them
    // a duplicate, 5 distinct remain and the last picked one is dropped.
    setPieces(pieces, (pieces(pieces) + uris).distinct().take(4))
    // Once the vision model is ready, no request and no alert are needed.
    if (mediaState(media).visionReady) return
    if (mediaState(media).visionPossible) {
        // Asks for the vision download only when no download is running. Otherwise the running
        // download's own banner is already on screen.
        if (mediaState(media).download == null) setDemande(demande, Demande.PHOTOS)
    } else {
        // Without vision support the images stay attached, so the send button stays BLOQUE; this
        // message gives the reason.
        setAlerte(alerte, "Le modèle de ce téléphone ne lit pas les photos.")
    }
}

private fun prendrePhoto(
    context: Context,
    launcher: ManagedActivityResultLauncher<Uri, Boolean>,
    photoUri: MutableState<Uri?>,
) {
    // Captures go into a photos folder under the app cache. mkdirs returns false when the folder
    // already exists, and that result is ignored.
    val dossier = File(context.cacheDir, "photos").apply { mkdirs() }
    // A random UUID name gives each capture its own file.
    val fichier = File(dossier, "${UUID.randomUUID()}.jpg")
    // FileProvider turns the file into a content URI that the camera app can write to. The
    // authority must match a provider declared as packageName plus ".files".
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", fichier)
    // Stored before launching, because TakePicture returns only a Boolean and the callback needs
    // the URI back.
    setPhotoUri(photoUri, uri)
    launcher.launch(uri)
}

private fun ecouter(levels: SnapshotStateList<Float>, recorder: VoiceRecorder, alerte: MutableState<String?>) {
    // Clearing first starts a fresh wave, and the sampling effect's entendu flag then waits for
    // voice again.
    levels.clear()
    // start returns a Result. On failure, only the alert is set.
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
    // Order matters: a missing transcription model triggers its download request before any
    // microphone prompt, and only then is permission checked.
    when {
        !mediaState(media).transcriptionReady -> setDemande(demande, Demande.DICTEE)
        // With the permission missing, autoriserMic's callback calls ecouter once the user grants
        // it.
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
        setEstEnDictee(enDictee, true)
        try {
            val texte = recorder.stop() ?: return@launch
            chatMedia.transcribe(texte)
                .onSuccess { transcription ->
                    val dit = transcription.text.trim()
                    if (dit.isEmpty()) setAlerte(alerte, "Rien entendu.") else {
                        val debut = saisieValue(saisie).text.trimEnd()
                        val complet = if (debut.isEmpty()) dit else "$debut $dit"
                        setSaisie(saisie, TextFieldValue(complet, TextRange(complet.length)))
                    }
                }
                .onFailure {
                    chatMedia.clearError()
                    setAlerte(alerte, "La dictée n’a pas abouti.")
                }
        } finally {
            setEstEnDictee(enDictee, false)
        }
    }
}

// Le fil : les tours, le téléchargement du meilleur modèle, un refus, puis la réponse en cours.
private fun LazyListScope.conversation(state: ChatUiState, media: ChatMedia, onMieuxRepondre: (String) -> Unit, onAnnulerMieux: () -> Unit, onOublierRefus: () -> Unit) {
    // Keyed by turn id, so each turn keeps its row and remembered state, such as Reflexion's open
    // flag, when rows before it change.
    items(state.turns, key = { it.id }) { turn ->
        // placementSpec = null keeps the fade but disables move animation.
        Tour(turn, state, { nom -> media.imageFile(nom) }, onMieuxRepondre, Modifier.animateItem(placementSpec = null))
    }
    // Best-model download progress follows the turns, then any refusal, then the live reply or the
    // waiting line.
    state.mieuxTelechargement?.let { download ->
        item { TelechargementDuMieux(download, onAnnulerMieux, Modifier.animateItem(placementSpec = null)) }
    }
    state.mieuxRefus?.let { refus ->
        item { Refus(refus, onOublierRefus, Modifier.animateItem(placementSpec = null)) }
    }
    // A non-empty stream takes precedence. busy alone shows the thinking line instead.
    if (state.streaming.isNotEmpty()) {
        // Unlike its neighbours, this item has no animateItem.
        item { EnTrainDEcrire(state.streaming) }
    } else if (state.busy) {
        item {
            // The label switches to the longer-thinking text while mieuxEnCours is true.
            EnCours(
                texte = if (state.mieuxEnCours) "Il réfléchit plus longtemps" else "Il réfléchit",
                modifier = Modifier.animateItem(placementSpec = null),
            )
        }
    }
}

private fun telechargerVision(media: ChatMedia, demande: MutableState<Demande?>) {
    // Clears the request first so the banner disappears at once. The download's own progress
    // banner then appears from the media state.
    setDemande(demande, null)
    media.startVisionDownload()
}

/**
 * Same sequence for the transcription model: clear the request, then start the download.
 */
private fun telechargerTranscription(media: ChatMedia, demande: MutableState<Demande?>) {
    setDemande(demande, null)
    media.startTranscriptionDownload()
}

private fun envoyer(visionManquante: Boolean, onSend: (String, List<Uri>) -> Unit, media: State<MediaUiState>, demande: MutableState<Demande?>, saisie: MutableState<TextFieldValue>, pieces: MutableState<List<Uri>>) {
    if (!visionManquante) {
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

/**
 * Banner with the message above two equal-weight buttons: Télécharger on the left, Plus tard on
 * the right, with Espace.bloc between them.
 */
@Composable
private fun ATelecharger(texte: String, surTelecharger: () -> Unit, surPlusTard: () -> Unit) {
    Bande(false) {
        Text(texte, color = MaterialTheme.colorScheme.onSurface, style = ClusterType.titre)
        Row(
            Modifier.padding(top = Espace.page), Arrangement.Start, Alignment.Top,
        ) {
            Bouton("Télécharger", surTelecharger, Modifier.weight(1f))
            Spacer(Modifier.width(Espace.bloc))
            BoutonCreux(
                "Plus tard", surPlusTard, Modifier.weight(1f),
                couleur = MaterialTheme.colorScheme.onSurface,
            )
        }
    }
}

/**
 * Header row with the model name, or "aucun modèle", taking the free width, an optional help mark,
 * then Effacer or "hors ligne". The two-model help text sits below it when toggled on.
 */
@Composable
private fun EnTete(
    modele: String?, horsLigne: Boolean, aideOuverte: Boolean, surEffacer: () -> Unit,
) {
    // Whether the explanation about the two models is shown below the header.
    var aideAffichee by rememberSaveable { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth(), Arrangement.Top, Alignment.Start) {
        Row(
            margePage(Modifier.fillMaxWidth().height(Taille.cible)),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                modele ?: "aucun modèle", Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurface, maxLines = 1, style = ClusterType.corps,
            )
            // Hiding the mark does not reset aideAffichee, so if the mark comes back, the help
            // text reappears already open.
            if (aideOuverte) {
                Text(
                    "?", Modifier.clip(RoundedCornerShape(Rayon.rond)).pressable(
                        onClick = { aideAffichee = !aideAffichee },
                    ).padding(horizontal = Espace.bloc, vertical = Espace.fin),
                    color = if (aideAffichee) ClusterTheme.colors.accent
                    else MaterialTheme.colorScheme.onSurfaceVariant,
                    style = ClusterType.etiquette,
                )
            }
            // With no turns, the label has no click handler, so there is nothing to clear.
            Text(
                if (horsLigne) "hors ligne" else "Effacer",
                if (horsLigne) Modifier else clickableSansRipple(
                    Modifier.clip(RoundedCornerShape(Rayon.vif)), surEffacer
                ).padding(horizontal = Espace.serre, vertical = Espace.fin),
                color = if (horsLigne) MaterialTheme.colorScheme.onSurfaceVariant
                else ClusterTheme.colors.accent,
                style = ClusterType.meta,
            )
        }
        // Both flags are required, so a saved aideAffichee alone shows no text once the best model
        // is gone.
        if (aideOuverte && aideAffichee) Text(
            "Deux modèles vivent ici. L’un répond vite, l’autre répond mieux et fait attendre.",
            margePage(Modifier).padding(bottom = Espace.bloc),
            color = MaterialTheme.colorScheme.onSurfaceVariant, style = ClusterType.meta,
        )
    }
}

/**
 * Welcome prompt, top-aligned below a chapter-sized gap, shown while the conversation is empty.
 */
@Composable
private fun Accueil() {
    Column(
        margePage(Modifier.fillMaxSize()).padding(top = Espace.chapitre),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            "Pose une question.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = ClusterType.titre,
        )
    }
}

/**
 * Chooses how one turn is drawn: user turns as Question, failed assistant turns as an
 * error-coloured Reponse without actions, and the others split into reasoning and answer.
 */
@Composable
private fun Tour(
    tour: ChatTurn,
    etat: ChatUiState,
    fichier: (String) -> File,
    onMieuxRepondre: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    if (tour.role == TurnRole.USER) {
        // Image names stored on the turn are resolved to files through the fichier lambda before
        // display.
        Question(tour.text, tour.images.map(fichier), modifier)
        return
    }

    // The error text replaces the turn's text entirely, and reasoning splitting is skipped.
    tour.error?.let {
        Reponse(text = it, meta = pied(tour, etat), modifier = modifier, erreur = true)
        return
    }

    // Computed before layout. It is null when this turn can offer no better answer.
    val offre = ligneMieux(tour, etat)
    val structure = separerReflexion(tour.text)

    Column(modifier.fillMaxWidth(), horizontalAlignment = Alignment.Start) {
        // The block opens unfolded only when no answer came, since the reasoning is then the only
        // content.
        structure.reflexion?.let {
            Reflexion(
                texte = sansMarkdown(it),
                enCours = false,
                dejaReflechi = structure.reponse.isBlank(),
            )
        }

        // Reached only when a reasoning part exists and the answer part is blank. For example,
        // "<think>plan" with no closing tag gives reasoning "plan" and an empty answer.
        if (structure.reponse.isBlank() && structure.reflexion != null) {
            // Tout le budget est parti à réfléchir : aucune réponse n'a été produite.
            Text(
                "Coupé avant la réponse : tout son budget est passé à réfléchir.",
                modifier = Modifier.padding(top = Espace.page),
                color = ClusterTheme.colors.erreur,
                style = ClusterType.corps,
            )
            // The footer is drawn here directly, because no Reponse is there to carry it.
            pied(tour, etat)?.let {
                Text(
                    text = it,
                    modifier = Modifier.padding(top = Espace.bloc),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = ClusterType.meta,
                )
            }
        } else {
            // The offer and footer travel with the answer. A top margin separates it from a
            // reasoning block above.
            Reponse(
                text = sansMarkdown(structure.reponse.ifBlank { tour.text }),
                meta = pied(tour, etat),
                mieux = offre,
                onMieux = { onMieuxRepondre(tour.id) },
                modifier = if (structure.reflexion != null) Modifier.padding(top = Espace.page) else Modifier,
            )
        }
    }
}

/** La ligne « Mieux répondre » d'un tour, ou `null` quand on n'offre rien. */
private fun ligneMieux(tour: ChatTurn, etat: ChatUiState): LigneMieux? {
    // Checks run in order and the first match wins. No best model, not an assistant turn, failed
    // or cancelled, blank, not local, or already from the best model all mean no offer.
    val grand = etat.meilleur ?: return null
    if (tour.role != TurnRole.ASSISTANT) return null
    if (tour.error != null || tour.canceled) return null
    if (tour.text.isBlank() || tour.route != TurnRoute.LOCAL) return null
    if (tour.model == grand.id) return null // le tour vient déjà du meilleur modèle
    if (etat.busy || etat.mieuxEnCours) {
        // Occupé : l'offre reste affichée mais inactive.
        return LigneMieux("Mieux répondre", actif = false)
    }
    // Batterie basse : l'offre reste affichée mais inactive.
    if (etat.batterieBasse) return LigneMieux("Mieux répondre · à recharger", actif = false)
    // An absent best model shows its download size. For example, 2_500_000_000 bytes gives "Mieux
    // répondre · 2,5 Go".
    if (!grand.present) return LigneMieux("Mieux répondre · ${go(grand.octets)}", actif = true)
    return LigneMieux("Mieux répondre", actif = true)
}

/**
 * Collapsible reasoning block. A clickable row with chevron and label toggles ouverte, which is
 * saved across recreation, and when open a vertical rule sits beside the text.
 */
@Composable
private fun Reflexion(
    texte: String,
    enCours: Boolean,
    dejaReflechi: Boolean,
) {
    // « Il réfléchit » tant que la réponse n'a pas commencé ; « Sa réflexion » une fois la réponse écrite.
    var ouverte by rememberSaveable { mutableStateOf(dejaReflechi) }
    // Couleur discrète commune au chevron et aux textes.
    val encre = MaterialTheme.colorScheme.onSurfaceVariant
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(
            modifier = clickableSansRipple(Modifier.fillMaxWidth()) { ouverte = !ouverte },
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Chevron(ouverte = ouverte, encre = encre)
            Spacer(Modifier.width(Espace.serre))
            Text(
                text = if (enCours) "Il réfléchit" else "Sa réflexion",
                color = encre,
                style = ClusterType.etiquette,
            )
        }
        if (ouverte) {
            // Déplié : un filet vertical puis le texte de la réflexion.
            Row(
                modifier = Modifier.padding(top = Espace.bloc).height(IntrinsicSize.Min),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.Start,
            ) {
                // IntrinsicSize.Min on the row lets the rule stretch to the text's height.
                FiletVertical()
                Text(
                    text = texte,
                    modifier = Modifier.padding(start = Espace.bloc),
                    color = encre,
                    // Interligne de 24 sp.
                    style = ClusterType.corps.copy(lineHeight = 24.sp),
                )
            }
        }
    }
}

/**
 * Live rendering of a partial reply, split again on each update. Reasoning shows open with the
 * thinking label until answer text appears, then the answer follows with no footer and no
 * better-answer offer.
 */
@Composable
internal fun EnTrainDEcrire(partiel: String) {
    val pensee = separerReflexion(partiel)
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // D'abord sa réflexion, dépliée d'emblée.
        val reflexion = pensee.reflexion
        if (reflexion != null) {
            // rememberSaveable keeps only the initial open state, so a block folded mid-stream
            // stays folded as more chunks arrive.
            Reflexion(texte = sansMarkdown(reflexion), enCours = pensee.reponse.isBlank(), dejaReflechi = true)
        }
        // Puis sa réponse, décalée sous la réflexion s'il y en a une.
        if (pensee.reponse.isNotBlank()) {
            val espace = if (pensee.reflexion != null) Modifier.padding(top = Espace.page) else Modifier
            Reponse(
                sansMarkdown(pensee.reponse),
                null,
                modifier = espace,
            )
        }
    }
}

// Question lays out the photos sent and, when the text is not blank, the bubble with the text.
// Bulle draws the text inside a rounded, surface-coloured bubble aligned to the end.
@Composable
private fun Bulle(texte: String) {
    // The outer box caps the bubble at 85% of the row. The inner box wraps to the text, so short
    // messages give a narrow bubble at the end side.
    Box(
        modifier = Modifier.fillMaxWidth(fraction = 0.85f),
        contentAlignment = Alignment.CenterEnd,
    ) {
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(Rayon.bulle))
                .background(ClusterTheme.colors.surface2)
                .padding(horizontal = Espace.page, vertical = Espace.bloc),
        ) {
            Text(
                text = texte,
                color = MaterialTheme.colorScheme.onSurface,
                style = ClusterType.corps,
            )
        }
    }
}

@Composable
private fun Question(texte: String, photos: List<File>, modifier: Modifier = Modifier) {
    // Rows are separated by Espace.serre, so each photo and the bubble stand apart.
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(Espace.serre),
        horizontalAlignment = Alignment.End,
    ) {
        photos.forEach { PhotoEnvoyee(it) }
        if (texte.isNotBlank()) {
            Bulle(texte)
        }
    }
}

/** Téléchargement du mieux-modèle : nom, jauge, octets faits sur total. Annuler. */
@Composable
internal fun TelechargementDuMieux(
    mieux: TelechargementMieux,
    onAnnuler: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            Text(mieux.nom, style = ClusterType.etiquette, color = MaterialTheme.colorScheme.onSurface, maxLines = 1, modifier = Modifier.weight(1f))
            Text("Annuler", style = ClusterType.etiquette, color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier
                    .pressable(onClick = rappelTemoin("annuler téléchargement", onAnnuler))
                    .padding(start = Espace.page, top = Espace.serre, bottom = Espace.serre))
        }
        // Jauge receives the fraction already computed on the download state; it is not derived
        // here from the byte counts.
        Jauge(mieux.fraction, Modifier.padding(top = Espace.bloc))
        // Both amounts use the total as their scale, so they share one precision. 300_000_000 of
        // 800_000_000 bytes reads "0,30 Go sur 0,80 Go", and 1_200_000_000 of 3_000_000_000 reads
        // "1,2 Go sur 3,0 Go".
        Text(
            "${go(mieux.octetsFaits, mieux.octetsTotal)} sur ${go(mieux.octetsTotal, mieux.octetsTotal)}",
            style = ClusterType.meta, color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(top = Espace.serre))
    }
}

/** Ligne de refus : le texte et « D’accord » pour la fermer. */
@Composable
internal fun Refus(texte: String, onFermer: () -> Unit, modifier: Modifier = Modifier) {
    Row(modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        // The message takes the remaining width, so "D'accord" stays at the end even when the
        // message is long.
        Text(texte, style = ClusterType.meta, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.weight(1f))
        Text("D’accord", style = ClusterType.etiquette, color = ClusterTheme.colors.accent,
            modifier = Modifier
                .pressable(onClick = rappelTemoin("fermer refus", onFermer))
                .padding(start = Espace.page, top = Espace.serre, bottom = Espace.serre))
    }
}

// Affiche la note en cours, ou le modèle meilleur qui répond avec de quoi revenir au rapide.
@Composable
private fun QuiParle(state: ChatUiState, surRevenir: () -> Unit) {
    // The note is hidden while a better answer is being produced, which leaves room for the
    // best-model line.
    val texte = if (state.mieuxEnCours) null else state.note
    // Without a note, nothing is drawn unless the best model is both active and known.
    if (texte == null && (!state.surLeMeilleur || state.meilleur == null)) return

    Row(
        margePage(Modifier.fillMaxWidth()).padding(top = Espace.bloc),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (texte != null) {
            EnCours(texte, Modifier.weight(1f))
        } else {
            // The early return above ensures meilleur is non-null on this branch.
            Text(
                text = "${state.meilleur!!.nom} répond maintenant.",
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                style = ClusterType.meta,
            )
            // Disabled while a reply or a better answer is running.
            Text(
                "Revenir au rapide",
                modifier = Modifier
                    .pressable(
                        enabled = !state.busy && !state.mieuxEnCours,
                        onClick = rappelTemoin("revenir au rapide", surRevenir),
                    )
                    .padding(start = Espace.page, top = Espace.serre, bottom = Espace.serre),
                color = ClusterTheme.colors.accent,
                style = ClusterType.etiquette,
            )
        }
    }
}


// Demande confirmation avant de télécharger le modèle sur le réseau mobile.
@Composable
private fun SurDonneesMobiles(
    cible: ModeleMeilleur,
    surConfirmer: () -> Unit,
    surAnnuler: () -> Unit,
) {
    // The size uses go with its default scale, which always gives one decimal. For example,
    // 1_800_000_000 bytes reads "1,8 Go à télécharger…".
    Bande(false) {
        Text(
            "${go(cible.octets)} à télécharger sur le réseau mobile.",
            color = MaterialTheme.colorScheme.onSurface,
            style = ClusterType.titre,
        )
        Row(
            Modifier.padding(top = Espace.page),
            verticalAlignment = Alignment.Top,
        ) {
            Bouton("Télécharger", onClick = surConfirmer, modifier = Modifier.weight(1f))
            Spacer(Modifier.width(Espace.bloc))
            BoutonCreux("Plus tard", onClick = surAnnuler, modifier = Modifier.weight(1f))
        }
    }
}


// Demande confirmation avant qu'un message ne sorte du téléphone.
@Composable
private fun SortieDeDonnees(par: Routage.Parc, surConfirmer: () -> Unit, surAnnuler: () -> Unit) {
    // Envoyer confirms and Garder ici cancels. Both callbacks come straight from EcranParler's
    // parameters.
    Bande(false) {
        Text(
            "Ce message va sortir de ce téléphone.",
            color = MaterialTheme.colorScheme.onSurface,
            style = ClusterType.titre,
        )
        Row(
            Modifier.padding(top = Espace.page),
            verticalAlignment = Alignment.Top,
        ) {
            Bouton("Envoyer", onClick = surConfirmer, modifier = Modifier.weight(1f))
            Spacer(Modifier.width(Espace.bloc))
            BoutonCreux("Garder ici", onClick = surAnnuler, modifier = Modifier.weight(1f))
        }
    }
}

/**
 * Lowercase prefixes, matched against the first 40 lowercased characters of the trimmed text, so
 * only a header at the very start counts.
 */
private val ENTETES_REFLEXION = listOf(
    "thinking process", "thinking:", "chain of thought", "réflexion :", "reasoning:",
)

/** Sépare la réflexion (raisonnement du modèle) du texte final, pour les deux formes possibles :
 *  balises `<think>...</think>` ou début du texte sans balise. */
internal fun separerReflexion(brut: String): Pensee {
    // Leading whitespace is ignored for detection, but the no-header case returns brut unchanged.
    val s = brut.trimStart()
    // The tag match ignores case. For example, "<THINK>a</think>b" gives reasoning "a" and answer
    // "b".
    if (s.startsWith("<think>", ignoreCase = true)) {
        val fin = s.indexOf("</think>", ignoreCase = true)
        // An opening tag without its closing tag is read as reasoning still in progress:
        // everything after <think> is reasoning and the answer is empty.
        return if (fin < 0) Pensee(s.removeRange(0, "<think>".length).trim(), "")
        else Pensee(
            s.substring("<think>".length, fin).trim(),
            s.substring(fin + "</think>".length).trim(),
        )
    }
    // Forme sans balise : le texte s'ouvre sur un en-tête de raisonnement ("Thinking Process:").
    // On ne l'attrape que si le texte s'ouvre clairement dessus.
    val debut = s.take(40).lowercase()
    // Without a header at the start, the whole text is the answer and there is no reasoning.
    if (ENTETES_REFLEXION.none { debut.startsWith(it) }) return Pensee(null, brut)
    val coupure = finDuRaisonnement(s)
    // When no end is found, the whole text is treated as reasoning, and Tour then shows the
    // cut-off line.
    return if (coupure == null) Pensee(s, "")
    else Pensee(s.take(coupure).trim(), s.substring(coupure).trim())
}

/** Repère la fin du raisonnement dans un texte non balisé. Deux signaux, par ordre de netteté :
 *  1. un marqueur explicite n'importe où dans le texte ("Final Response:", "Réponse :") ;
 *  2. sinon le dernier bloc de prose du texte. */
private fun finDuRaisonnement(texte: String): Int? {
    // 1. Un marqueur explicite.
    for (marqueur in listOf("final response:", "final answer:", "réponse :", "réponse finale :")) {
        // Markers are tried in list order and the first one found wins. The cut falls just after
        // the marker, so "Thinking: x. Final answer: 42" splits there and the trimmed answer is
        // "42".
        val i = texte.lowercase().indexOf(marqueur)
        if (i >= 0) return i + marqueur.length
    }
    // 2. Le dernier bloc de prose en fin de texte ; `null` si aucun bloc ne convient.
    return dernierBlocDeProse(texte)
}

/** Le début du dernier bloc de vraie prose du texte (au moins 80 caractères, pas une liste à puces), ou `null`
 *  si l'on n'en trouve pas. Les blocs sont les paragraphes, séparés par une ligne vide. */
private fun dernierBlocDeProse(texte: String): Int? {
    // Paragraph starts are the indexes just after each blank-line separator, visited from the last
    // back. Index 0 is never a candidate, so a text without blank lines returns null.
    val debuts = Regex("""\n\s*\n""").findAll(texte).map { it.range.last + 1 }.toList().reversed()
    for (debut in debuts) {
        // The candidate runs to the end of the text, not just to the next paragraph, so stepping
        // back also takes in every later paragraph.
        val bloc = texte.substring(debut).trim()
        // A short trailing paragraph is skipped, letting an earlier start gather at least 80
        // characters.
        if (bloc.length < 80) continue
        // A list line anywhere in that tail rejects the start, so prose followed by a bullet list
        // does not qualify.
        if (estDeLaProse(bloc)) return debut
    }
    return null
}

/** Vrai si le bloc est de la prose plutôt qu'une liste d'analyse (puces `*`/`-`, titres `#`, listes numérotées). */
private fun estDeLaProse(bloc: String): Boolean = bloc.lineSequence().none { ligne ->
    val l = ligne.trimStart()
    // Numbered items need digits, then "." or ")", then whitespace. So "2) note" counts as a list
    // line and "2024 was" does not.
    l.startsWith("*") || l.startsWith("-") || l.startsWith("#") || Regex("""^\d+[.)]\s""").containsMatchIn(l)
}

/** Retire le Markdown visible (gras `**`, titres `#`, puces `*`) pour un rendu propre dans une bulle en texte simple. */
internal fun sansMarkdown(texte: String): String =
    texte.replace(Regex("\\*\\*(.+?)\\*\\*", RegexOption.DOT_MATCHES_ALL), "$1")
        .replace(Regex("(?m)^\\s{0,3}#{1,6}\\s+"), "")
        .replace(Regex("(?m)^\\s{0,3}[*]\\s+"), "· ")

/**
 * Answer text with an action row. Error replies drop the row and show only the footer under the
 * error-coloured text.
 */
@Composable
private fun Reponse(
    text: String,
    meta: String?,
    erreur: Boolean = false,
    /** Ligne « mieux répondre », à côté de « Copier ». */
    mieux: LigneMieux? = null,
    onMieux: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    val clipboard = LocalClipboardManager.current
    // Keyed on text, so the label goes back from Copié to Copier whenever the text changes, as it
    // does while a reply streams.
    var copie by remember(text) { mutableStateOf(false) }
    Column(modifier = modifier.fillMaxWidth()) {
        Text(
            text, style = ClusterType.corps.copy(lineHeight = 26.sp),
            color = if (erreur) ClusterTheme.colors.erreur else MaterialTheme.colorScheme.onSurface,
        )
        if (!erreur) {
            Row(
                Modifier.padding(top = Espace.bloc),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    if (copie) "Copié" else "Copier",
                    style = ClusterType.etiquette,
                    color = if (copie) ClusterTheme.colors.accent
                    else MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier
                        .pressable { clipboard.setText(AnnotatedString(text)); copie = true }
                        .padding(top = Espace.serre, end = Espace.page, bottom = Espace.serre),
                )
                // The offer stays visible when inactive; enabled false only blocks the press.
                if (mieux != null) {
                    Text(
                        mieux.libelle,
                        style = ClusterType.etiquette,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier
                            .pressable(enabled = mieux.actif, onClick = rappelTemoin("mieux répondre", onMieux))
                            .padding(top = Espace.serre, end = Espace.page, bottom = Espace.serre),
                    )
                }
                // The footer sits after the actions on the same row.
                if (meta != null) Text(meta, style = ClusterType.meta, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        } else if (meta != null) {
            Text(
                meta, style = ClusterType.meta, color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(top = Espace.bloc),
            )
        }
    }
}

/**
 * Footer telling where a turn ran. Local turns name the best model only when it produced them,
 * parc turns name the node or fall back to "sur le parc", and a null route gives null.
 */
private fun pied(tour: ChatTurn, etat: ChatUiState): String? = when (tour.route) {
    TurnRoute.LOCAL -> etat.meilleur?.takeIf { tour.model == it.id }?.let { "ici, avec ${it.nom}" } ?: "ici"
    TurnRoute.PARC -> tour.nodeName?.let { "sur $it" } ?: "sur le parc"
    null -> null
}.orEmpty().ifEmpty { null }

/** Octets en Go : deux décimales tant que l'échelle reste sous le gigaoctet, une au-delà. */
private fun go(octets: Long, echelle: Long = Long.MAX_VALUE): String {
    // Decimal gigabytes (1e9), formatted in the French locale, so the decimal mark is a comma.
    val go = octets / 1e9
    // A scale below one gigabyte picks two decimals, so go(450_000_000, 900_000_000) gives "0,45
    // Go". The default scale always picks one decimal.
    val format = if (echelle < 1_000_000_000L) "%.2f Go" else "%.1f Go"
    return String.format(Locale.FRANCE, format, go)
}

// Une ligne avec son libellé et son état actif ou non.
private data class LigneMieux(val libelle: String, val actif: Boolean)
