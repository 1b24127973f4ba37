/*
 * A set of Compose building blocks shared by the screens: buttons, rows, a one-line text field, a
 * large figure, a gauge, a model card, drawn glyphs and a tab bar. All of them are styled through
 * the theme tokens Espace, Taille, Rayon, Trait and ClusterTheme. Most tappable pieces go through
 * pressable, which dims the element while it is held instead of showing a ripple, and each piece
 * reports taps to a callback it is given. ChampTexte is the only element that keeps state, holding
 * the typed text locally. Every element applies the caller's Modifier first, so sizes and padding
 * set by the caller sit outside the element's own.
 */
package space.lorleno.clusternode.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import space.lorleno.clusternode.ui.theme.ClusterTheme
import space.lorleno.clusternode.ui.theme.ClusterType
import space.lorleno.clusternode.ui.theme.Espace
import space.lorleno.clusternode.ui.theme.Rayon
import space.lorleno.clusternode.ui.theme.Taille
import space.lorleno.clusternode.ui.theme.Trait

/**
 * Le jeu d'éléments des écrans : boutons, rangées, champ, chiffres, jauge, carte de modèle,
 * barre d'onglets et les modificateurs qui vont avec.
 */

/** La marge latérale d'une page. */
fun Modifier.margePage(): Modifier = this.padding(horizontal = Espace.page)

/** La même marge, pour les appels qui passent le modificateur en argument. */
@JvmName("margePageDe")
fun margePage(modifier: Modifier): Modifier = modifier.margePage()

/** Appuyable sans ondulation : l'élément s'atténue tant qu'il est enfoncé. */
fun Modifier.pressable(enabled: Boolean = true, onClick: () -> Unit): Modifier = composed {
    // Because of composed, every element using pressable gets its own remembered interaction
    // source, so pressing one element never dims another.
    val interaction = remember { MutableInteractionSource() }
    // This is true only while a press on this element is in progress, and it drives the alpha
    // below.
    val enfonce by interaction.collectIsPressedAsState()
    // Disabled takes precedence over pressed: alpha is 0.4 when disabled, 0.55 while held down and
    // 1 otherwise. The click shares the same interaction source so the pressed state above follows
    // it, and indication = null removes the ripple.
    this
        .graphicsLayer { alpha = if (!enabled) 0.4f else if (enfonce) 0.55f else 1f }
        .clickable(interactionSource = interaction, indication = null, enabled = enabled, onClick = onClick)
}

/** [modifier] rendu cliquable, sans ondulation. */
fun clickableSansRipple(modifier: Modifier, onClick: () -> Unit): Modifier =
    modifier.clickable(interactionSource = null, indication = null, onClick = onClick)

/** Le bouton d'action : plein (primaire) ou sur fond neutre. */
@Composable
fun Bouton(
    texte: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    actif: Boolean = true,
    primaire: Boolean = true,
) {
    // A disabled button always falls back to surface2 further down, whatever primaire says, so
    // these two colours matter only while actif is true.
    val fond = if (primaire) MaterialTheme.colorScheme.primary else ClusterTheme.colors.surface2
    val encre = if (primaire) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurface
    // clip comes before background so the fill follows the rounded corners. heightIn only sets a
    // minimum, so a taller label can grow the button.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = Taille.bouton)
            .clip(RoundedCornerShape(Rayon.doux))
            .background(if (actif) fond else ClusterTheme.colors.surface2)
            .pressable(enabled = actif, onClick = onClick)
            .padding(horizontal = Espace.page),
        contentAlignment = Alignment.Center,
    ) {
        // Disabled text switches to texte3, in addition to the 0.4 alpha that pressable applies.
        Text(
            texte,
            color = if (actif) encre else ClusterTheme.colors.texte3,
            style = MaterialTheme.typography.labelLarge,
        )
    }
}

/** Le bouton à faible portée : un libellé bordé, sans fond. */
@Composable
fun BoutonCreux(
    texte: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    couleur: Color = ClusterTheme.colors.accent,
) {
    // Unlike Bouton this button has no disabled state: pressable is always enabled here, and the
    // border stays bordureVive whatever couleur is.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = Taille.bouton)
            .clip(RoundedCornerShape(Rayon.doux))
            .border(Trait.filet, ClusterTheme.colors.bordureVive, RoundedCornerShape(Rayon.doux))
            .pressable(onClick = onClick)
            .padding(horizontal = Espace.page),
        contentAlignment = Alignment.Center,
    ) {
        Text(texte, color = couleur, style = MaterialTheme.typography.labelLarge)
    }
}

/** Le champ de saisie d'une ligne, avec son étiquette et son indice. */
@Composable
fun ChampTexte(
    etiquette: String?,
    valeur: String,
    surChangement: (String) -> Unit,
    modifier: Modifier = Modifier,
    indice: String? = null,
    erreur: Boolean = false,
) {
    Column(modifier = modifier.fillMaxWidth()) {
        // A null etiquette drops both the label and the spacer under it, so the field starts at
        // the top of the column.
        if (etiquette != null) {
            Text(etiquette, color = MaterialTheme.colorScheme.onSurfaceVariant, style = ClusterType.meta)
            Spacer(Modifier.height(Espace.fin))
        }
        // erreur changes only the border colour; the text and the background stay the same.
        val bord = if (erreur) ClusterTheme.colors.erreur else ClusterTheme.colors.bordure
        // Ce qui est tapé reste dans le champ jusqu'à ce que la valeur donnée change.
        var texte by remember(valeur) { mutableStateOf(valeur) }
        // Each keystroke updates the local copy before calling surChangement, so the field shows
        // the input even when the caller does not pass it back. When the caller does pass back a
        // new valeur, remember(valeur) restarts the local copy from that string.
        BasicTextField(
            value = texte,
            onValueChange = { texte = it; surChangement(it) },
            singleLine = true,
            textStyle = ClusterType.mesure.copy(color = MaterialTheme.colorScheme.onSurface),
            cursorBrush = SolidColor(ClusterTheme.colors.accent),
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = Taille.rangee)
                .clip(RoundedCornerShape(Rayon.net))
                .background(ClusterTheme.colors.surface3)
                .border(Trait.filet, bord, RoundedCornerShape(Rayon.net)),
            decorationBox = { champ ->
                Box(Modifier.padding(horizontal = Espace.bloc), contentAlignment = Alignment.CenterStart) {
                    // The hint shows only while the local text is empty. It is placed first in the
                    // Box, so the editable text drawn by champ() lies over it.
                    if (texte.isEmpty() && indice != null) {
                        Text(indice, color = ClusterTheme.colors.texte3, style = ClusterType.mesure)
                    }
                    champ()
                }
            },
        )
    }
}

/** Une rangée qui mène ailleurs : pictogramme, libellé, détail et chevron. */
@Composable
fun RangeeLien(
    icone: Icone,
    libelle: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    detail: String? = null,
) {
    // The whole row, from icon to chevron, is a single tap target.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = Taille.rangee)
            .pressable(onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Glyphe(icone, MaterialTheme.colorScheme.onSurface)
        // weight(1f) gives the label whatever width is left once the icon, the detail and the
        // chevron have been measured.
        Text(
            libelle,
            modifier = Modifier.weight(1f).padding(start = Espace.bloc),
            color = MaterialTheme.colorScheme.onSurface,
            style = ClusterType.corps,
        )
        if (detail != null) {
            Text(detail, modifier = Modifier.padding(end = Espace.serre), color = ClusterTheme.colors.texte3, style = ClusterType.meta)
        }
        // The chevron is always drawn closed, pointing to the right.
        Chevron(ouverte = false, encre = ClusterTheme.colors.texte3)
    }
}

/** Une rangée de réglage : pictogramme, titre et interrupteur. */
@Composable
fun RangeeReglage(
    icone: Icone,
    titre: String,
    active: Boolean,
    surSwitch: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    desactive: Boolean = false,
) {
    // Only the Switch reacts to touch; the row itself is not clickable.
    Row(
        modifier = modifier.fillMaxWidth().heightIn(min = Taille.rangee),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Glyphe(icone, MaterialTheme.colorScheme.onSurface)
        Text(
            titre,
            modifier = Modifier.weight(1f).padding(start = Espace.bloc),
            color = if (desactive) ClusterTheme.colors.texte3 else MaterialTheme.colorScheme.onSurface,
            style = ClusterType.corps,
        )
        // desactive disables the switch and greys the title, but the switch still shows active as
        // given.
        Switch(
            checked = active,
            onCheckedChange = surSwitch,
            enabled = !desactive,
            colors = SwitchDefaults.colors(
                checkedTrackColor = ClusterTheme.colors.accent,
                checkedThumbColor = ClusterTheme.colors.accentRemplissage,
            ),
        )
    }
}

/** Une ligne de fait : le libellé à gauche, la valeur à droite. */
@Composable
fun LigneFait(
    libelle: String,
    valeur: String,
    modifier: Modifier = Modifier,
    attenue: Boolean = false,
    derniereDeGroupe: Boolean = false,
) {
    Column(modifier = modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = Espace.fin),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The label is weighted, so it takes the width left after the spacer and the value are
            // measured; a long value keeps its width and the label narrows instead.
            Text(
                libelle,
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = ClusterType.corps,
            )
            Spacer(Modifier.width(Espace.bloc))
            // A value too long for one line is cut with an ellipsis instead of wrapping.
            Text(
                valeur,
                color = if (attenue) ClusterTheme.colors.texte3 else MaterialTheme.colorScheme.onSurface,
                style = ClusterType.mesure,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The rule appears only under the last row of a group, set Espace.bloc below it.
        if (derniereDeGroupe) Filet(Modifier.padding(top = Espace.bloc))
    }
}

/** Le grand chiffre d'une page et son unité ; [zero] l'atténue. */
@Composable
fun Chiffre(
    valeur: String,
    unite: String,
    modifier: Modifier = Modifier,
    zero: Boolean = false,
) {
    // Both texts are aligned to the bottom, and the unit's bottom padding of Espace.serre raises
    // it by that amount.
    Row(modifier = modifier, verticalAlignment = Alignment.Bottom) {
        // zero dims only the figure; the unit keeps onSurfaceVariant either way.
        Text(
            valeur,
            color = if (zero) ClusterTheme.colors.texte3 else MaterialTheme.colorScheme.onSurface,
            style = ClusterType.chiffre,
        )
        Text(
            unite,
            modifier = Modifier.padding(start = Espace.serre, bottom = Espace.serre),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = ClusterType.sousTitre,
        )
    }
}

/** Une jauge horizontale remplie à [fraction] (0 à 1). */
@Composable
fun Jauge(fraction: Float, modifier: Modifier = Modifier) {
    // The track is a fixed 6 dp high in surface2. Its clip also rounds the fill drawn inside it.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(6.dp)
            .clip(RoundedCornerShape(Rayon.rond))
            .background(ClusterTheme.colors.surface2),
    ) {
        // The fill's width is the clamped fraction of the track: 0.3 fills 30 %, 1.4 fills all of
        // it and -0.2 draws nothing.
        Box(
            Modifier
                .fillMaxWidth(fraction.coerceIn(0f, 1f))
                .fillMaxHeight()
                .background(ClusterTheme.colors.accent),
        )
    }
}

/** La carte d'un modèle : son nom, ses chiffres et ce qu'on peut en faire ici. */
@Composable
internal fun CarteModele(
    nom: String,
    stats: String,
    etat: EtatModele,
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier.fillMaxWidth()) {
        // The name takes the free width, and the "en service" tag appears only for EnService.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(nom, modifier = Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurface, style = ClusterType.sousTitre)
            if (etat is EtatModele.EnService) {
                Text("en service", color = ClusterTheme.colors.auTravail, style = ClusterType.etiquette)
            }
        }
        // TropGros dims the stats line to texte3; every other state uses onSurfaceVariant.
        Text(
            stats,
            modifier = Modifier.padding(top = Espace.fin),
            color = if (etat is EtatModele.TropGros) ClusterTheme.colors.texte3 else MaterialTheme.colorScheme.onSurfaceVariant,
            style = ClusterType.meta,
        )
        // The when covers all four states. Installe gets two outlined buttons side by side, and
        // AInstaller gets one filled button carrying its own label. EnService and TropGros get no
        // action.
        when (etat) {
            is EtatModele.Installe -> Row(Modifier.padding(top = Espace.bloc)) {
                // weight(1f) on each button splits the row evenly, and the Spacer keeps
                // Espace.bloc between them.
                BoutonCreux("Utiliser", etat.onUtiliser, Modifier.weight(1f))
                Spacer(Modifier.width(Espace.bloc))
                // Only the label of the removal button takes the error colour; its border stays
                // bordureVive like any BoutonCreux.
                BoutonCreux("Retirer", etat.onSupprimer, Modifier.weight(1f), couleur = ClusterTheme.colors.erreur)
            }
            is EtatModele.AInstaller -> Bouton(etat.libelle, etat.onInstaller, Modifier.padding(top = Espace.bloc))
            EtatModele.EnService, EtatModele.TropGros -> Unit
        }
    }
}

/** Un travail en cours : la roue et ce qui se fait. */
@Composable
fun EnCours(texte: String, modifier: Modifier = Modifier) {
    Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically) {
        // The spinner takes the chevron's size and the glyph stroke width, so it matches the other
        // drawn glyphs.
        CircularProgressIndicator(
            modifier = Modifier.size(Taille.chevron),
            color = ClusterTheme.colors.accent,
            strokeWidth = Trait.glyphe,
        )
        Text(
            texte,
            modifier = Modifier.padding(start = Espace.serre),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = ClusterType.meta,
        )
    }
}

/** Le retour à l'écran précédent. */
@Composable
fun Retour(onClick: () -> Unit, modifier: Modifier = Modifier) {
    // heightIn keeps the row at least Taille.cible tall, whatever its content.
    Row(
        modifier = modifier
            .heightIn(min = Taille.cible)
            .pressable(onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The right-pointing chevron turned by 180 degrees points left. This rotation wraps
        // Chevron's own 0-degree rotation.
        Chevron(ouverte = false, encre = ClusterTheme.colors.accent, modifier = Modifier.rotate(180f))
        Text(
            "Retour",
            modifier = Modifier.padding(start = Espace.fin),
            color = ClusterTheme.colors.accent,
            style = ClusterType.corps,
        )
    }
}

/** Le chevron d'un dépliant : pointe à droite, vers le bas une fois [ouverte]. */
@Composable
fun Chevron(ouverte: Boolean, encre: Color, modifier: Modifier = Modifier) {
    // size comes before rotate, so the glyph turns inside its fixed box; open rotates it 90
    // degrees, turning the right-pointing shape downward.
    Canvas(modifier.size(Taille.chevron).rotate(if (ouverte) 90f else 0f)) {
        // The stroke width is converted to pixels for the draw calls.
        val t = Trait.glyphe.toPx()
        // The two strokes run from (0.38 w, 0.22 h) to a tip at (0.64 w, 0.5 h) and back to (0.38
        // w, 0.78 h), forming a ">" shape. In a 24 px box the tip sits about 15.4 px across.
        val x0 = size.width * 0.38f
        val x1 = size.width * 0.64f
        drawLine(encre, Offset(x0, size.height * 0.22f), Offset(x1, size.height * 0.5f), t, StrokeCap.Round)
        drawLine(encre, Offset(x1, size.height * 0.5f), Offset(x0, size.height * 0.78f), t, StrokeCap.Round)
    }
}

/** Le filet vertical d'une citation ; sa hauteur vient du parent. */
@Composable
fun FiletVertical(modifier: Modifier = Modifier) {
    Box(modifier.fillMaxHeight().width(Trait.citation).background(ClusterTheme.colors.bordureVive))
}

/** La coche de validation. */
@Composable
fun Coche(couleur: Color, taille: Dp, modifier: Modifier = Modifier) {
    Tracer(Trace.COCHE, couleur, taille, modifier)
}

/** Le trombone des pièces jointes ; [plein] quand une pièce est jointe. */
@Composable
fun Trombone(couleur: Color, plein: Boolean, modifier: Modifier = Modifier) {
    // The paperclip is always 22 dp. Without an attachment the given colour is redrawn with its
    // alpha replaced by 0.8.
    Tracer(Trace.TROMBONE, if (plein) couleur else couleur.copy(alpha = 0.8f), 22.dp, modifier)
}

/** La barre d'onglets : un pictogramme et un libellé par destination. */
@Composable
fun BarreOnglets(
    onglets: List<Onglet>,
    actif: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The background sits on the outer column, so it also covers the space that
    // navigationBarsPadding keeps free under the tabs, behind the system navigation bar.
    Column(modifier = modifier.fillMaxWidth().background(MaterialTheme.colorScheme.background)) {
        // A rule along the top separates the bar from the content above it.
        Filet()
        Row(
            modifier = Modifier.fillMaxWidth().navigationBarsPadding(),
            horizontalArrangement = Arrangement.SpaceEvenly,
        ) {
            // The highlight depends on the index alone: only the tab whose index equals actif uses
            // onSurface, and an actif outside the list highlights none.
            onglets.forEachIndexed { index, onglet ->
                val couleur = if (index == actif) MaterialTheme.colorScheme.onSurface else ClusterTheme.colors.texte3
                // Each tab takes an equal share through weight(1f). Role.Tab marks it as a tab for
                // accessibility, and a click reports the tab's index rather than the Onglet.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = Taille.bouton)
                        .clickable(
                            interactionSource = null,
                            indication = null,
                            role = Role.Tab,
                            onClick = { onSelect(index) },
                        )
                        .padding(vertical = Espace.serre),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    NavGlyph(onglet.icone, couleur, onglet.pastille)
                    Text(
                        onglet.libelle,
                        modifier = Modifier.padding(top = Espace.fin),
                        color = couleur,
                        style = ClusterType.etiquette,
                    )
                }
            }
        }
    }
}
