/*
 * Shared Jetpack Compose building blocks for an editorial look: hairline rules, spaced capital
 * labels, numbered chapters, banners, headline figures and full-bleed images. Colours come from
 * ClusterTheme.colors and MaterialTheme, and text styles start from ClusterType or MaterialTheme
 * typography, then override size and spacing. The larger pieces are built from the smaller ones:
 * SectionPapier stacks a Filet above an Etiquette header, and Chapitre places an Etiquette after
 * its boxed number. Wherever a value is null, the figure and fact components show an em dash in
 * the muted onSurfaceVariant tint instead of the caller's colour.
 */
package space.lorleno.clusternode.ui

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import space.lorleno.clusternode.ui.theme.ClusterTheme
import space.lorleno.clusternode.ui.theme.ClusterType
import space.lorleno.clusternode.ui.theme.mono

/**
 * Briques communes au langage « éditorial » :
 * filets, étiquettes capitales, chapitres numérotés, bandeaux et chiffres-pages.
 */

/** Filet hairline 1 dp = bordure du thème. */
@Composable
fun Filet(modifier: Modifier = Modifier) {
    // The caller's modifier comes first, so a width it sets narrows the rule; the background is
    // applied after sizing, so it paints exactly the 1 dp strip.
    Box(modifier = modifier.fillMaxWidth().height(1.dp).background(ClusterTheme.colors.bordure))
}

/** Étiquette mono capitale, espacée, en teinte atténuée par défaut. */
@Composable
fun Etiquette(
    texte: String,
    modifier: Modifier = Modifier,
    couleur: Color = MaterialTheme.colorScheme.onSurfaceVariant,
) {
    // Kotlin's uppercase() ignores the device locale, so the label renders the same everywhere. At
    // 11 sp, the 0.12 em spacing adds about 1.3 sp between letters.
    Text(
        text = texte.uppercase(),
        modifier = modifier,
        color = couleur,
        style = ClusterType.label.copy(fontSize = 11.sp, fontFamily = mono, letterSpacing = 0.12.em),
    )
}

/**
 * Chapitre numéroté : le numéro dans un carré filaire, l'étiquette capitale, puis
 * un contenu optionnel aligné à droite.
 */
@Composable
fun Chapitre(
    numero: String,
    label: String,
    modifier: Modifier = Modifier,
    contenu: (@Composable () -> Unit)? = null,
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The box is a fixed 29×24 dp whatever the length of numero. Zero letter spacing keeps the
        // digits optically centred inside the frame.
        Box(
            modifier = Modifier.width(29.dp).height(24.dp).border(1.dp, ClusterTheme.colors.bordureVive),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = numero,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = ClusterType.meta.copy(fontSize = 10.sp, letterSpacing = 0.sp),
            )
        }
        // The weight gives the label all the leftover width, which pushes contenu against the
        // right edge; with no contenu, the label simply fills the row.
        Etiquette(label, Modifier.weight(1f))
        contenu?.invoke()
    }
}

/** Surface d'un bandeau : papier neutre, ou remplissage d'accent pour le mettre en vedette. */
@Composable
fun Bande(
    accent: Boolean,
    modifier: Modifier = Modifier,
    contenu: @Composable ColumnScope.() -> Unit,
) {
    // Padding is applied after background, so the accent or paper fill also covers the 20/26 dp
    // inset around the content.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(if (accent) ClusterTheme.colors.accentRemplissage else ClusterTheme.colors.surface2)
            .padding(horizontal = 20.dp, vertical = 26.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        content = contenu,
    )
}

/** Titre de bandeau. */
@Composable
fun TitreBande(texte: String, modifier: Modifier = Modifier) {
    // At 27 sp, the −0.04 em tracking tightens each letter gap by about 1.1 sp.
    Text(
        text = texte,
        modifier = modifier,
        color = MaterialTheme.colorScheme.onBackground,
        style = MaterialTheme.typography.headlineMedium.copy(
            fontSize = 27.sp,
            fontWeight = FontWeight(580),
            letterSpacing = (-0.04).em,
            lineHeight = 34.sp,
        ),
    )
}

/**
 * Chiffre-page : un grand nombre + son unité + une courte légende.
 * Si [chiffre] est null, le nombre est affiché muet (« — »).
 */
@Composable
fun ChiffreDeLaPage(
    chiffre: String?,
    unite: String,
    legende: String,
    modifier: Modifier = Modifier,
    couleur: Color = MaterialTheme.colorScheme.onBackground,
) {
    Column(modifier = modifier) {
        // Bottom alignment lines the unit up with the foot of the 64 sp number, and the unit's 10
        // dp bottom padding lifts it off that edge.
        Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.Start) {
            // A null chiffre swaps in the dash and the muted colour, ignoring couleur, so an
            // absent figure never looks like a real value.
            Text(
                text = chiffre ?: "—",
                color = if (chiffre == null) MaterialTheme.colorScheme.onSurfaceVariant else couleur,
                style = ClusterType.hero.copy(fontSize = 64.sp, letterSpacing = (-0.06).em, lineHeight = 66.sp),
            )
            Text(
                text = unite,
                modifier = Modifier.padding(start = 10.dp, bottom = 10.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.titleMedium.copy(fontSize = 17.sp),
            )
        }
        Text(
            text = legende,
            modifier = Modifier.padding(top = 2.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/**
 * Fait : étiquette capitale au-dessus de sa valeur, avec un détail optionnel.
 * [couleur] teinte la valeur lorsqu'elle est présente ; une valeur absente s'affiche muette (« — »).
 */
@Composable
fun RowScope.Fait(
    label: String,
    valeur: String? = null,
    detail: String? = null,
    couleur: Color? = null,
) {
    // The RowScope receiver is what allows weight here: facts placed side by side in one Row share
    // its width equally, so three facts each get a third.
    Column(modifier = Modifier.weight(1f)) {
        Etiquette(label, couleur = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(
            text = valeur ?: "—",
            modifier = Modifier.padding(top = 6.dp),
            color = when {
                valeur == null -> MaterialTheme.colorScheme.onSurfaceVariant
                couleur != null -> couleur
                else -> MaterialTheme.colorScheme.onBackground
            },
            style = ClusterType.mesure.copy(fontSize = 19.sp),
        )
        // Without a detail, nothing is emitted and no vertical space is reserved, so neighbouring
        // facts may end up with different heights.
        if (detail != null) {
            Text(
                text = detail,
                modifier = Modifier.padding(top = 1.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = ClusterType.meta,
            )
        }
    }
}

/**
 * Conteneur de section d'écran : un filet, puis l'étiquette capitale avec un
 * complément optionnel à droite, puis le [contenu].
 */
@Composable
fun SectionPapier(
    label: String,
    modifier: Modifier = Modifier,
    complement: (@Composable () -> Unit)? = null,
    contenu: @Composable ColumnScope.() -> Unit,
) {
    // The order is fixed: the rule comes first, then the header row with 14/16 dp padding, then
    // the caller's content.
    Column(modifier = modifier.fillMaxWidth()) {
        Filet()
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 14.dp, bottom = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // As in Chapitre, the weighted label pushes complement to the right edge.
            Etiquette(label, Modifier.weight(1f))
            complement?.invoke()
        }
        contenu()
    }
}

/** Titre d'écran. */
@Composable
fun TitreEcran(texte: String, modifier: Modifier = Modifier) {
    Text(
        text = texte,
        modifier = modifier,
        color = MaterialTheme.colorScheme.onBackground,
        textAlign = TextAlign.Start,
        style = MaterialTheme.typography.displaySmall.copy(
            fontSize = 34.sp,
            fontWeight = FontWeight(650),
            letterSpacing = (-0.055).em,
            lineHeight = 37.sp,
        ),
    )
}

/** Photo d'onboarding lue depuis les assets ; rien n'est affiché si elle ne peut être décodée. */
@Composable
fun PhotoOnboarding(nom: String, description: String, modifier: Modifier = Modifier, hauteur: Dp = 260.dp) {
    val context = LocalContext.current
    // Keyed on nom, the asset is decoded only on first composition or when the name changes, and
    // the decode runs synchronously during composition.
    val bitmap = remember(nom) {
        // runCatching turns a missing asset or a read error into null, and decodeStream returns
        // null for undecodable data, so every failure path ends at a null bitmap.
        runCatching {
            context.assets.open("onboarding/$nom.webp").use { BitmapFactory.decodeStream(it)?.asImageBitmap() }
        }.getOrNull()
    }
    // When the bitmap is null, nothing is laid out at all, so hauteur is not reserved and the
    // surrounding layout closes up.
    if (bitmap != null) {
        Image(
            bitmap = bitmap,
            contentDescription = description,
            modifier = modifier.fillMaxWidth().height(hauteur),
            contentScale = ContentScale.Crop,
        )
    }
}

/** Élargit un élément de [marge] de chaque côté au-delà de son conteneur. */
fun Modifier.pleineLargeur(marge: Dp): Modifier = layout { mesurable, contraintes ->
    val etendue = marge.roundToPx() * 2
    // Width is forced to exactly the parent's maximum plus both margins. For example, with marge
    // 16 dp at density 2, etendue is 64 px, so a 300 px maximum measures the child at 364 px.
    val placeable = mesurable.measure(
        contraintes.copy(minWidth = contraintes.maxWidth + etendue, maxWidth = contraintes.maxWidth + etendue),
    )
    // The element reports only the parent's width, so its siblings are unaffected, and it is
    // shifted left by half the extension; in the example, it sits at −32 px and overhangs 32 px on
    // each side.
    layout(contraintes.maxWidth, placeable.height) { placeable.place(-etendue / 2, 0) }
}
