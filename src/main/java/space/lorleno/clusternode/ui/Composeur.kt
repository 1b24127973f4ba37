/*
 * Builds the chat input bar: a pill-shaped column with a scrolling strip of attachment thumbnails
 * above a bottom-aligned row of round buttons. The row depends on `dictee`: when null it shows
 * attach, text field, microphone and send; otherwise it shows a discard cross, a waveform, and
 * either a finish check (while listening) or a spinner. Text, attachments and button states all
 * come from the caller as value and callback pairs. The only local state is field focus, which
 * together with listening picks the border colour. Thumbnails and sent photos are decoded on the
 * IO dispatcher through rememberImage, keyed by URI or path.
 */
package space.lorleno.clusternode.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import java.io.File
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import space.lorleno.clusternode.media.ImagePrep
import space.lorleno.clusternode.ui.theme.ClusterTheme
import space.lorleno.clusternode.ui.theme.ClusterType
import space.lorleno.clusternode.ui.theme.Espace
import space.lorleno.clusternode.ui.theme.Rayon
import space.lorleno.clusternode.ui.theme.Trait

/**
 * Shared size of every round button. It is also the minimum height of the text box and the height
 * of the waveform, so the field, the buttons and the wave line up.
 */
private val ROND = 36.dp
/**
 * Alpha applied to the muted colour for inert icons: microphone off, blocked send, and the cross
 * when not listening.
 */
private const val OFF = 0.38f

/** Le composeur : pièces jointes, champ de saisie et ronds d'action.
 *  Pendant la dictée, le champ laisse place à la plage d'onde. */
@Composable
internal fun Composeur(
    valeur: TextFieldValue,
    onValeur: (TextFieldValue) -> Unit,
    jointes: List<Uri>,
    onRetirer: (Uri) -> Unit,
    avecPieces: Boolean,
    onPlus: () -> Unit,
    micro: Micro,
    onMicro: () -> Unit,
    envoi: Envoi,
    onEnvoyer: () -> Unit,
    onArreter: () -> Unit,
    dictee: Dictee?,
    onJeter: () -> Unit,
    onFinir: () -> Unit,
) {
    // Plain remembered state, written only by the field's onFocusChanged; it stays false while the
    // field is absent during dictation.
    val champFocalise = remember { mutableStateOf(false) }
    // Le liseré devient vif au foyer du champ ou pendant la dictée.
    val lisereVif = champFocalise.value || dictee is Dictee.Ecoute
    val forme = RoundedCornerShape(Rayon.pastille)
    val encre = MaterialTheme.colorScheme.onSurface
    val sourdine = MaterialTheme.colorScheme.onSurfaceVariant

    // The clip comes before background and border so both follow the pill shape rather than a
    // rectangle.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .margePage()
            .padding(top = Espace.bloc, bottom = Espace.page)
            .clip(forme)
            .background(MaterialTheme.colorScheme.background)
            .border(
                Trait.filet,
                if (lisereVif) ClusterTheme.colors.bordureVive
                else ClusterTheme.colors.bordure,
                forme,
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Les vignettes des pièces jointes, masquées pendant la dictée.
        if (jointes.isNotEmpty() && dictee == null) {
            // Scrolls sideways so any number of thumbnails fit; each thumbnail's remove action
            // calls onRetirer with its own Uri.
            Row(
                modifier = Modifier
                    .padding(start = Espace.serre, top = Espace.serre, end = Espace.serre)
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(Espace.serre),
                verticalAlignment = Alignment.Top,
            ) {
                jointes.forEach { Vignette(it) { onRetirer(it) } }
            }
        }

        // Les ronds restent alignés en bas quand le champ grandit.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(Espace.serre),
            verticalAlignment = Alignment.Bottom,
        ) {
            // A null `dictee` means the normal typing layout; any non-null value swaps the whole
            // row for the dictation controls.
            if (dictee == null) {
                // Le trombone : plaque claire dès qu'une pièce est jointe.
                Rond(
                    fond = if (avecPieces) ClusterTheme.colors.surface2 else Color.Transparent,
                    onClick = rappelTemoin("joindre", onPlus),
                ) {
                    Trombone(
                        couleur = encre,
                        plein = avecPieces,
                    )
                }
                // Le texte ne rase pas les ronds : respiration à droite
                // du joindre et à gauche du micro.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = ROND)
                        .padding(start = Espace.fin, top = 7.dp, end = Espace.serre, bottom = 6.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // The placeholder sits in the same Box as the field and is declared first, so
                    // the field draws over it; it shows only while the text is empty.
                    if (valeur.text.isEmpty()) {
                        Text(
                            "Message",
                            style = ClusterType.corps,
                            color = sourdine,
                        )
                    }
                    // The keyboard's action key is set to Send and calls onEnvoyer directly,
                    // without going through the send button's state.
                    BasicTextField(
                        value = valeur,
                        onValueChange = onValeur,
                        modifier = Modifier
                            .fillMaxWidth()
                            .onFocusChanged { champFocalise.value = it.isFocused },
                        textStyle = ClusterType.corps
                            .copy(color = encre),
                        cursorBrush = SolidColor(encre),
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                        keyboardActions = KeyboardActions(onSend = { onEnvoyer() }),
                    )
                }
                // Le micro : fond surface2 quand il est marqué, inerte s'il est éteint.
                Rond(
                    fond = if (micro == Micro.MARQUE) ClusterTheme.colors.surface2 else Color.Transparent,
                    onClick = if (micro == Micro.ETEINT) null else rappelTemoin("dicter", onMicro),
                ) {
                    // When the microphone is off, the icon fades and the button gets no click
                    // handler, so it cannot be pressed.
                    Tracer(
                        Trace.MICRO,
                        if (micro == Micro.ETEINT) sourdine.copy(alpha = OFF) else encre,
                        22.dp,
                    )
                }
                Spacer(Modifier.width(Espace.fin))
                // L'envoi : rond plein quand il est prêt ou arrêtable, carré pour arrêter.
                val pret = envoi == Envoi.PRET || envoi == Envoi.ARRET
                Rond(
                    fond = if (pret) encre else ClusterTheme.colors.surface2,
                    // Vide : le rond se tait.
                    onClick = when (envoi) {
                        // While ARRET is active, the same button stops the current run instead of
                        // sending.
                        Envoi.ARRET -> onArreter
                        Envoi.VIDE -> null
                        else -> onEnvoyer
                    },
                ) {
                    // Exhaustive over the four Envoi values: a square for stopping, and the arrow
                    // in full contrast, muted, or muted and faded.
                    when (envoi) {
                        Envoi.ARRET -> Carre(MaterialTheme.colorScheme.background)
                        Envoi.PRET -> Tracer(
                            Trace.FLECHE,
                            MaterialTheme.colorScheme.background,
                            18.dp,
                        )
                        Envoi.VIDE -> Tracer(
                            Trace.FLECHE,
                            sourdine,
                            18.dp,
                        )
                        Envoi.BLOQUE -> Tracer(
                            Trace.FLECHE,
                            sourdine.copy(alpha = OFF),
                            18.dp,
                        )
                    }
                }
            } else {
                // Pendant la dictée : la croix jette, la coche finit ; hors écoute, la roue tourne.
                val ecoute = dictee is Dictee.Ecoute
                // Outside listening, the cross is faded and has no handler, so the dictation
                // cannot be discarded while it is being processed.
                Rond(
                    fond = Color.Transparent,
                    onClick = if (ecoute) rappelTemoin("jeter la dictée", onJeter) else null,
                ) {
                    Tracer(
                        Trace.CROIX,
                        if (ecoute) encre else sourdine.copy(alpha = OFF),
                        22.dp,
                    )
                }
                // `dictee` is smart-cast to non-null here, so its levels can be read directly;
                // when not listening, the bars are drawn in the estimated style.
                Onde(dictee.niveaux, estime = !ecoute, modifier = Modifier
                    .weight(1f)
                    .height(ROND))
                if (ecoute) {
                    Rond(
                        fond = encre,
                        onClick = rappelTemoin("finir la dictée", onFinir),
                    ) { Coche(ClusterTheme.colors.surface3, 22.dp) }
                } else {
                    // The spinner button takes no clicks; it only shows that the dictation is
                    // being finished.
                    Rond(fond = ClusterTheme.colors.surface2, onClick = null) { Roue() }
                }
            }
        }
    }
}

/** Le carré d'arrêt dessiné dans le rond d'envoi. */
@Composable
private fun Carre(couleur: Color) {
    // The square fills the middle 44% with a 28% margin on each side: on 18dp that is about 5dp of
    // margin and a 7.9dp side.
    Canvas(Modifier.size(18.dp)) {
        val rayon = Trait.citation.toPx()
        drawRoundRect(
            color = couleur,
            topLeft = Offset(size.width * 0.28f, size.height * 0.28f),
            size = Size(size.width * 0.44f, size.height * 0.44f),
            cornerRadius = CornerRadius(rayon),
        )
    }
}

/** Le rond du composeur : son fond, et pressable seulement s'il a une action. */
@Composable
private fun Rond(
    fond: Color,
    onClick: (() -> Unit)?,
    contenu: @Composable () -> Unit,
) {
    // The pressable modifier is added only for a non-null onClick, so passing null gives a purely
    // visual button with no click handling.
    Box(
        modifier = Modifier
            .size(ROND)
            .clip(RoundedCornerShape(Rayon.bulle))
            .background(fond)
            .then(if (onClick != null) Modifier.pressable(onClick = onClick) else Modifier),
        contentAlignment = Alignment.Center,
    ) { contenu() }
}

/** La plage d'onde qui remplace le champ pendant que la parole tient. */
@Composable
private fun Onde(niveaux: List<Float>, estime: Boolean, modifier: Modifier = Modifier) {
    // Les barres estimées prennent le liseré vif, la parole réelle l'encre.
    val brut = if (estime)
        // Estimated levels use the bright border colour, and real speech uses the surface text
        // colour.
        ClusterTheme.colors.bordureVive
    else
        MaterialTheme.colorScheme.onSurface
    // The dots fade to 60% opacity in estimated mode and are fully opaque otherwise.
    val centre = ClusterTheme.colors.bordureVive.copy(alpha = if (estime) 0.6f else 1f)
    val pas = 5.dp
    Canvas(modifier.padding(horizontal = 10.dp)) {
        val trait = 3.dp.toPx()
        val foyer = size.height / 2f
        // Seuls les derniers niveaux qui tiennent dans la largeur sont tracés, calés à droite.
        val visibles = niveaux.takeLast((size.width / pas.toPx()).toInt())
        // Right-aligns the bars, with each slot's gap before its bar. With width 200, slot 10, bar
        // 6 and 3 levels, the start is 200 - 30 + 4 = 174, giving bars at 174, 184 and 194; the
        // last one ends exactly at 200.
        val debutBarres = size.width - visibles.size * pas.toPx() + (pas.toPx() - trait)
        visibles.forEachIndexed { i, valeur ->
            val hauteur = 4.dp.toPx() + (valeur * 2f).coerceIn(0f, 1f) * 28.dp.toPx()
            drawRoundRect(
                color = brut,
                topLeft = Offset(debutBarres + i * pas.toPx(), foyer - hauteur / 2f),
                size = Size(trait, hauteur),
                cornerRadius = CornerRadius(2.dp.toPx()),
            )
        }
        // Les points qui remplissent la place laissée à gauche des barres.
        val dessous = if (visibles.isEmpty()) size.width else debutBarres - (pas.toPx() - trait)
        val ecart = 6.dp.toPx()
        // Dots are placed every 6dp, starting half a spacing left of that edge and going left
        // until x drops to zero or below.
        var p = dessous - ecart / 2f
        while (p > 0f) {
            drawCircle(centre, 1.5.dp.toPx(), Offset(p, foyer))
            p -= ecart
        }
    }
}

/** La roue d'attente : un quart d'arc qui tourne sur un anneau. */
@Composable
private fun Roue() {
    val centre = ClusterTheme.colors.bordureVive
    val couleurArc = MaterialTheme.colorScheme.onSurface
    // The angle goes from 0 to 360 in 800ms with linear easing and restarts, so the turn is
    // continuous because 360 and 0 coincide.
    val t = rememberInfiniteTransition(label = "roue")
    val angle by t.animateFloat(
        0f, 360f,
        infiniteRepeatable(tween(800, easing = LinearEasing)),
        label = "rotation",
    )
    Canvas(Modifier.size(18.dp)) {
        // The box is inset by half the stroke on each side, so the stroke stays inside the 18dp
        // canvas instead of being cut at the edges.
        val trait = Trait.citation.toPx()
        val cote = Size(size.width - trait, size.height - trait)
        val coin = Offset(trait / 2f, trait / 2f)
        drawArc(
            centre, 0f, 360f, false, coin, cote,
            style = Stroke(trait),
        )
        // A 90° arc starting at angle - 135: at angle 0 it spans -135° to -45°, centred on the top
        // of the ring, since Compose measures from 3 o'clock going clockwise.
        drawArc(
            couleurArc, angle - 135f, 90f, false, coin, cote,
            style = Stroke(trait),
        )
    }
}

/** La vignette d'une photo en attente, décodée en petit. */
@Composable
private fun Vignette(uri: Uri, onRetirer: () -> Unit) {
    val contexte = LocalContext.current
    // Keyed by the URI. The bytes ImagePrep returns for this URI at 256 are decoded into a Bitmap;
    // any exception on the way yields no image.
    val image = rememberImage(uri) {
        ImagePrep.jpegFromUri(contexte, uri, 256)
            .let { BitmapFactory.decodeByteArray(it, 0, it.size) }
    }
    Box(
        modifier = Modifier
            .size(64.dp)
            .clip(RoundedCornerShape(Rayon.doux))
            .background(ClusterTheme.colors.surface2)
            .border(
                Trait.filet,
                MaterialTheme.colorScheme.onSurface.copy(alpha = 0.08f),
                RoundedCornerShape(Rayon.doux),
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        // Until decoding finishes, or if it fails, only the surface2 background and the remove
        // badge show.
        image?.let {
            Image(
                it, contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
            )
        }
        // La pastille qui retire la photo.
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(Espace.fin)
                .size(22.dp)
                .clip(RoundedCornerShape(Rayon.rond))
                .background(MaterialTheme.colorScheme.onSurface)
                .pressable(onClick = rappelTemoin("retirer la photo", onRetirer)),
            contentAlignment = Alignment.Center,
        ) {
            Tracer(Trace.CROIX_PETITE, ClusterTheme.colors.surface3, 10.dp)
        }
    }
}

/** La photo envoyée : cadre haut qu'elle remplit, décodée à la volée. */
@Composable
fun PhotoEnvoyee(fichier: File, modifier: Modifier = Modifier) {
    // Keyed by the file path and decoded with a target of 640 for the short side, so large photos
    // are not loaded at full size.
    val image = rememberImage(fichier.path) { decoderReduit(fichier, 640) }
    val forme = RoundedCornerShape(Rayon.bulle)
    Box(
        modifier = modifier
            .width(218.dp)
            // Le cadre a sa hauteur avant que l'image n'arrive.
            .aspectRatio(0.75f)
            .clip(forme)
            .background(ClusterTheme.colors.surface2)
            .border(
                Trait.filet,
                MaterialTheme.colorScheme.onSurface.copy(alpha = 0.06f),
                forme,
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        image?.let {
            Image(
                it, contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
            )
        }
    }
}

/** Décode hors de la composition, sur le répartiteur IO. */
@Composable
private fun rememberImage(cle: Any, charger: () -> Bitmap?): ImageBitmap? {
    // produceState relaunches the producer when `cle` changes and cancels it when leaving
    // composition; the decode itself runs on the IO dispatcher.
    val image by produceState<ImageBitmap?>(null, cle) {
        value = withContext(Dispatchers.IO) { loadImageBitmap(charger) }
    }
    return image
}

/**
 * Any exception thrown by the loader or by the conversion becomes null, so callers just show their
 * empty frame.
 */
private fun loadImageBitmap(charger: () -> Bitmap?): ImageBitmap? =
    runCatching { charger()?.asImageBitmap() }.getOrNull()

/** Décode en sous-échantillonnant par puissances de deux tant que le petit côté reste au-dessus de la cible. */
private fun decoderReduit(fichier: File, cible: Int): Bitmap? {
    // The first pass only reads the dimensions, without allocating pixels.
    val bornes = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(fichier.path, bornes)
    // An unreadable or non-image file leaves outWidth at zero or below, which gives null instead
    // of a second decode.
    if (bornes.outWidth <= 0) return null
    var reduction = 1
    // For 4000x3000 with a target of 640, the short side is 3000: 1500 ≥ 640 gives 2, 750 ≥ 640
    // gives 4, and 375 < 640 stops. Sampling by 4 yields about 1000x750, so the short side stays
    // at or above the target.
    while (min(bornes.outWidth, bornes.outHeight) / (reduction * 2) >= cible) reduction *= 2
    return BitmapFactory.decodeFile(
        fichier.path,
        BitmapFactory.Options().apply { inSampleSize = reduction },
    )
}

/** Où aller chercher une pièce de plus. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FeuilleJoindre(
    onPhotos: () -> Unit,
    onAppareil: () -> Unit,
    onFermer: () -> Unit,
) {
    // The sheet opens fully, with no drag handle and zero content insets; the row below handles
    // the navigation bar itself.
    ModalBottomSheet(
        onDismissRequest = onFermer,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = MaterialTheme.colorScheme.background,
        shape = RoundedCornerShape(
            topStart = Rayon.pastille, topEnd = Rayon.pastille,
            bottomEnd = 0.dp, bottomStart = 0.dp,
        ),
        tonalElevation = 0.dp,
        scrimColor = Color(0x80121A14),
        dragHandle = {},
        contentWindowInsets = { WindowInsets(0, 0, 0, 0) },
    ) {
        // Les marges de la barre de navigation sont appliquées à la rangée elle-même.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .margePage()
                .windowInsetsPadding(WindowInsets.navigationBars)
                .padding(bottom = Espace.page),
            horizontalArrangement = Arrangement.spacedBy(Espace.bloc),
            verticalAlignment = Alignment.Top,
        ) {
            // Both tiles take weight 1, so they split the width equally after the spacing.
            Tuile(Trace.PHOTOS, "Photos", onPhotos, Modifier.weight(1f))
            Tuile(Trace.APPAREIL_PHOTO, "Appareil photo", onAppareil, Modifier.weight(1f))
        }
    }
}

@Composable
private fun Tuile(trace: Trace, libelle: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // Pressable is applied before the padding, so the whole 104dp tile responds, including its
    // 16dp inset. SpaceBetween puts the icon at the top and the label at the bottom.
    Column(
        modifier = modifier
            .height(104.dp)
            .clip(RoundedCornerShape(Rayon.doux))
            .background(ClusterTheme.colors.surface2)
            .pressable(onClick = rappelTemoin(libelle, onClick))
            .padding(16.dp),
        verticalArrangement = Arrangement.SpaceBetween,
    ) {
        Tracer(trace, MaterialTheme.colorScheme.onSurface, 24.dp)
        Text(
            libelle,
            style = ClusterType.corps.copy(fontWeight = FontWeight(650), letterSpacing = (-0.01).em),
            color = MaterialTheme.colorScheme.onSurface,
        )
    }
}
