package space.lorleno.clusternode.ui

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.TextFieldValue
import androidx.core.content.ContextCompat
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import space.lorleno.clusternode.audio.RecorderState
import space.lorleno.clusternode.audio.Recording
import space.lorleno.clusternode.chat.ChatMedia
import space.lorleno.clusternode.chat.ChatUiState
import space.lorleno.clusternode.ui.theme.Espace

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
    var saisie by remember { mutableStateOf(TextFieldValue("")) }
    // The State holder itself is kept, not just the list, so the helpers outside this function can
    // read and write the current list instead of a captured copy.
    val jointesEtat = remember { mutableStateOf(listOf<Uri>()) }
    var jointes by jointesEtat
    var feuilleOuverte by remember { mutableStateOf(false) }
    // Un seul téléchargement demandé à la fois.
    val demandeEtat = remember { mutableStateOf<Demande?>(null) }
    var demande by demandeEtat
    var dicteeEnCours by remember { mutableStateOf(false) }
    val refusEtat = remember { mutableStateOf<String?>(null) }
    var refusMic by refusEtat
    // La photo ne se rend pas par le sélecteur : on note ici où l’appareil
    // a promis de l’écrire, le temps que l’autre écran rende la main.
    val photoEnAttenteEtat = rememberSaveable { mutableStateOf<Uri?>(null) }
    var photoEnAttente by photoEnAttenteEtat
    // La vague : les niveaux du micro relevés pendant qu’on parle.
    val silences = remember { mutableStateListOf<Float>() }
    val curseur = rememberLazyListState()
    val contexte = LocalContext.current
    val portee = rememberCoroutineScope()
    val etatMediaEtat = media.state.collectAsState()
    val etatMedia by etatMediaEtat
    val enregistreuse = media.recorder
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
        // Cleared before joining, so one URI is never joined twice; on cancel or failure it is
        // simply dropped.
        photoEnAttente = null
        if (prise && uri != null) joindre(jointesEtat, etatMediaEtat, demandeEtat, refusEtat, listOf(uri))
    }
    val autoPhoto = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { ok ->
        if (ok) prendrePhoto(contexte, photoPrise, photoEnAttenteEtat)
        else refusMic = "Sans l’appareil photo, il faut choisir dans Photos."
    }

    // Le micro : sans lui, pas de dictée, et un court mot le dit.
    val autoriserMic = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { ok ->
        if (ok) ecouter(silences, enregistreuse, refusEtat)
        else refusMic = "Sans le micro, la dictée ne peut pas t’entendre."
    }

    // Pendant l’écoute, on relève le niveau du micro toutes les 90 ms.
    LaunchedEffect(enEcoute) {
        // The effect restarts whenever enEcoute changes; the old loop is cancelled, so this early
        // return is what stops sampling after listening ends.
        if (!enEcoute) return@LaunchedEffect
        var entendu = false
        while (true) {
            val niveau = enregistreuse.level.value
            // Sous le seuil, c’est le souffle de la pièce : la vague ne
            // commence qu’à la première vraie voix.
            if (niveau > SEUIL_VOIX) entendu = true
            // After the first level above SEUIL_VOIX, every sample is kept, quiet ones included,
            // so pauses still show in the wave.
            if (entendu) {
                silences.add(niveau)
                // At most 160 samples of 90 ms, about 14.4 seconds of wave; the oldest sample
                // drops first.
                if (silences.size > 160) silences.removeAt(0)
            }
            delay(90)
        }
    }
    // Leaving the screen while the recorder is anything but idle cancels it, so the microphone is
    // not left open.
    DisposableEffect(Unit) { onDispose { if (enregistreuse.state.value !is RecorderState.Idle) enregistreuse.cancelListening() } }

    // Dès que le modèle attendu est prêt (ou qu’il n’y a plus d’images),
    // la demande se retire.
    LaunchedEffect(etatMedia.visionReady, etatMedia.transcriptionReady, jointes.isEmpty()) {
        // Keyed on jointes.isEmpty() as well, so removing the last image also withdraws the photo
        // download request.
        if (demande == Demande.PHOTOS && (etatMedia.visionReady || jointes.isEmpty())) demande = null
        if (demande == Demande.DICTEE && etatMedia.transcriptionReady) demande = null
    }

    // La liste suit la fin de la conversation : à chaque nouveau tour, puis
    // pendant que la réponse s’écrit.
    LaunchedEffect(etat.turns.size) {
        // The streaming reply counts as one extra item: 3 turns plus a reply being written scrolls
        // to index 3.
        val dernier = etat.turns.size + if (etat.streaming.isNotEmpty()) 1 else 0
        if (dernier > 0) curseur.animateScrollToItem(dernier - 1)
    }
    LaunchedEffect(etat.streaming.length) {
        // Only scrolls once the streaming item is in the layout, so the index always exists; no
        // animation because this runs on every change in length.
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
        EnTete(
            titre = titre,
            vide = etat.turns.isEmpty(),
            onEffacer = onEffacer,
            temps = etat.meilleur != null,
        )
        Filet()
        // Tant que rien n’est dit, l’accueil — sauf pendant un téléchargement.
        Box(
            modifier = Modifier.weight(1f),
            contentAlignment = Alignment.TopStart,
        ) {
            // Nothing is drawn before the conversation has loaded, and the welcome stays hidden
            // during a download.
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
            Demande.PHOTOS -> ATelecharger(
                texte = "Pour lire les photos, ce téléphone doit d’abord télécharger " +
                    "${mo(etatMedia.visionBytes)}.",
                onTélécharger = {
                    val parti = media.fetchVisionModel()
                    demande = if (parti) null else Demande.PHOTOS
                },
                onAnnuler = { demande = null },
            )
            Demande.DICTEE -> ATelecharger(
                texte = "Pour écrire ce que tu dis, ce téléphone doit d’abord " +
                    "télécharger ${mo(etatMedia.transcriptionBytes)}.",
                onTélécharger = {
                    demande = if (media.fetchTranscriber()) null else Demande.DICTEE
                },
                onAnnuler = { demande = null },
            )
        }

        // La sortie vers le parc, à confirmer.
        etat.confirmation?.let { SortieDeDonnees(it, onConfirmerParc, onAnnulerConfirmation) }

        // Le passage par le réseau de cet appareil, à confirmer.
        etat.confirmationReseau?.let { SurDonneesMobiles(it, onConfirmerReseau, onAnnulerReseau) }

        // Qui répond, et le retour au modèle rapide.
        QuiParle(etat, onRevenirAuRapide)

        // Un refus à afficher, puis l’attente pendant que la dictée s’écrit.
        refusMic?.let { Refus(it, onEffacer = { refusMic = null }, modifier = Modifier.margePage().padding(top = Espace.bloc)) }
        if (dicteeEnCours) {
            EnCours("Il écrit ce que tu as dit", modifier = Modifier.fillMaxWidth().margePage().padding(top = Espace.bloc))
        }

        // Des images jointes sans modèle de vision prêt : l’envoi est bloqué.
        val bloque = jointes.isNotEmpty() && !etatMedia.visionReady

        // La vague de la dictée : pendant l’écoute, puis pendant l’écriture.
        val dictee = when {
            // Copied so Dictee gets a snapshot rather than the live list that keeps changing.
            enEcoute -> Dictee.Ecoute(silences.toList())
            dicteeEnCours -> Dictee.Ecrit(silences.toList())
            else -> null
        }
        Composeur(
            saisie = saisie,
            onSaisie = { saisie = it },
            jointes = jointes,
            onRetirer = { retiree -> jointes = jointes - retiree },
            feuilleOuverte = feuilleOuverte,
            onJoindre = { feuilleOuverte = true },
            micro = when {
                // The microphone is off while any download runs and the transcriber is not ready
                // yet.
                etatMedia.download != null && !etatMedia.transcriptionReady ->
                    Micro.ETEINT
                demande == Demande.DICTEE -> Micro.MARQUE
                else -> Micro.REPOS
            },
            onMicro = { dicter(enregistreuse, autoriserMic, etatMediaEtat, demandeEtat, silences, refusEtat) },
            envoi = when {
                // A busy conversation wins over every other state: the button becomes stop.
                etat.busy -> Envoi.ARRET
                bloque -> Envoi.BLOQUE
                saisie.text.isBlank() && jointes.isEmpty() -> Envoi.VIDE
                else -> Envoi.PRET
            },
            onEnvoyer = {
                if (bloque) {
                    // With a download already running no request is raised; the text and images
                    // stay in place.
                    if (etatMedia.download == null) demande = Demande.PHOTOS
                } else {
                    onEnvoyer(saisie.text, jointes)
                    // Input and images are cleared only after they have been handed to onEnvoyer.
                    saisie = TextFieldValue("")
                    jointes = emptyList()
                }
            },
            onArreter = onArreter,
            dictee = dictee,
            onAccelerer = {
                portee.launch { enregistreuse.endAndTranscribe() }
            },
            onCouperLeBruit = {
                portee.launch {
                    // No recording means nothing to transcribe, so the waiting line never appears.
                    val prise: Recording = enregistreuse.stop() ?: return@launch
                    dicteeEnCours = true
                    try {
                        val texte = media.transcribe(prise)
                        // A blank transcript leaves the input untouched; otherwise the text is
                        // appended to what was already typed.
                        if (texte.isNotBlank()) saisie = TextFieldValue(saisie.text + texte)
                    } catch (erreur: Exception) {
                        refusMic = erreur.message
                    } finally {
                        // Runs on success, error and cancellation alike, so the waiting line never
                        // stays stuck.
                        dicteeEnCours = false
                    }
                }
            },
        )
    }

    // Drawn outside the Column so the sheet is not laid out under the keyboard padding; each
    // choice closes it before launching.
    if (feuilleOuverte) FeuilleJoindre(
        onParcourir = {
            feuilleOuverte = false
            photos.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
        },
        onPrendre = {
            feuilleOuverte = false
            // La permission de l’appareil photo n’est demandée qu’au besoin.
            if (ContextCompat.checkSelfPermission(contexte, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED
            ) prendrePhoto(contexte, photoPrise, photoEnAttenteEtat)
            else autoPhoto.launch(Manifest.permission.CAMERA)
        },
        onFermer = { feuilleOuverte = false },
    )
}

/**
 * PickMultipleVisualMedia requires a maximum above 1.
 */
private const val MAX_PHOTOS = 4

// Niveau du micro au-dessus duquel on considère qu’on parle.
private const val SEUIL_VOIX = 0.04f

// Les débuts de réponse qui annoncent un raisonnement.
private val ENTETES_REFLEXION: List<String> = listOf(
    "thinking process", "thinking:", "chain of thought",
    "réflexion :", "reasoning:",
)
