/*
 * Older Compose pieces kept for the earlier screens: a hint, a foldable section, status dots and
 * badges coloured by EtatVisuel, an alert panel, metric tiles, a bordered panel and an empty
 * state, plus helpers for decimal formatting and gauge colours. Status colours flow from
 * EtatVisuel.color, which maps each state to a ClusterColors entry, through couleur() into every
 * status element. Foldable is the only piece with its own state; the others draw only from their
 * arguments and the theme.
 */
package space.lorleno.clusternode.ui

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import java.util.Locale
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import space.lorleno.clusternode.ui.theme.ClusterColors
import space.lorleno.clusternode.ui.theme.ClusterTheme
import space.lorleno.clusternode.ui.theme.ClusterType
import space.lorleno.clusternode.ui.theme.Espace
import space.lorleno.clusternode.ui.theme.Taille

/**
 * Les éléments des écrans d'avant (OnboardingScreen, StatusScreen, SettingsScreen, …) qui n'ont
 * pas d'équivalent dans Kit.kt ni dans Editorial.kt.
 */

/** Une courte explication, en petit et atténuée. */
@Composable
fun Hint(text: String, modifier: Modifier = Modifier) {
    Text(text, modifier = modifier, color = MaterialTheme.colorScheme.onSurfaceVariant, style = ClusterType.meta)
}

/** Un dépliant : son titre, un résumé à droite et un chevron ; le contenu paraît une fois ouvert. */
@Composable
fun Foldable(
    title: String,
    summary: String? = null,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // rememberSaveable lets the open flag survive recreation. The flag is keyed by title, so a
    // section whose title changes starts closed again.
    val ouvert = rememberSaveable(title) { mutableStateOf(false) }
    Column(modifier = modifier.fillMaxWidth()) {
        // The whole header row toggles the flag, with pressable's dimmed pressed look instead of a
        // ripple.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = Taille.rangee)
                .pressable { ouvert.value = !ouvert.value },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(title, modifier = Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurface, style = ClusterType.corps)
            if (summary != null) {
                Text(summary, modifier = Modifier.padding(end = Espace.serre), color = ClusterTheme.colors.texte3, style = ClusterType.meta)
            }
            // The chevron follows the flag and turns downward while the section is open.
            Chevron(ouverte = ouvert.value, encre = ClusterTheme.colors.texte3)
        }
        // The content is composed only while the section is open, so closing it discards any state
        // the content held.
        if (ouvert.value) {
            Column(modifier = Modifier.fillMaxWidth().padding(bottom = Espace.bloc), content = content)
        }
    }
}

/** La couleur d'un état visuel, prise au thème. */
@Composable
fun EtatVisuel.couleur(): Color = color(ClusterTheme.colors)

/**
 * This mapping is not composable, so it works with any ClusterColors outside composition. Being an
 * expression, the when must cover every EtatVisuel, so a new state needs a branch here.
 */
internal fun EtatVisuel.color(c: ClusterColors): Color = when (this) {
    EtatVisuel.AU_TRAVAIL -> c.auTravail
    EtatVisuel.EN_LIGNE -> c.enLigne
    EtatVisuel.ENDORMI -> c.endormi
    EtatVisuel.RETRAIT -> c.enRetrait
    EtatVisuel.ERREUR -> c.erreur
}

/** La pastille d'un état ; [pulse] la fait battre tant que l'état dure. */
@Composable
fun StatusDot(state: EtatVisuel, size: Dp = 8.dp, pulse: Boolean = false, modifier: Modifier = Modifier) {
    // With pulse on, alpha swings from 1 to 0.35 over 900 ms and back, a full cycle of 1.8 s, for
    // as long as the dot stays composed with pulse set. With pulse off the dot is fully opaque.
    val alpha = if (pulse) {
        rememberInfiniteTransition(label = "pastille").animateFloat(
            initialValue = 1f,
            targetValue = 0.35f,
            animationSpec = infiniteRepeatable(tween(900), RepeatMode.Reverse),
            label = "pastille",
        ).value
    } else {
        1f
    }
    // copy(alpha) replaces the state colour's alpha rather than scaling it, so the dot is drawn at
    // exactly the animated value.
    Box(modifier.size(size).clip(CircleShape).background(state.couleur().copy(alpha = alpha)))
}

/** La pastille d'un état suivie de son libellé, dans la couleur de l'état ; [large] l'agrandit. */
@Composable
fun StatusBadge(state: EtatVisuel, label: String, modifier: Modifier = Modifier, pulse: Boolean = false, large: Boolean = false) {
    Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically) {
        // large switches the dot size (10 dp instead of 7 dp) and the label style together.
        StatusDot(state, size = if (large) 10.dp else 7.dp, pulse = pulse)
        Text(
            label,
            modifier = Modifier.padding(start = Espace.serre),
            color = state.couleur(),
            style = if (large) ClusterType.sousTitre else ClusterType.etiquette,
        )
    }
}

/** Un encart d'alerte : pastille, titre dans la couleur de l'état, détail. */
@Composable
fun AlertPanel(etat: EtatVisuel, title: String, detail: String) {
    // Only the title and the dot take the state colour; the detail stays onSurface and the border
    // stays bordure.
    val accent = etat.couleur()
    Row(
        Modifier.fillMaxWidth()
            .clip(MaterialTheme.shapes.medium)
            .background(MaterialTheme.colorScheme.surface)
            .border(1.dp, ClusterTheme.colors.bordure, MaterialTheme.shapes.medium),
        verticalAlignment = Alignment.Top,
    ) {
        // The dot sits in its own column with 14 dp of top padding, the same as the title column
        // beside it.
        Column(Modifier.padding(start = 14.dp, top = 14.dp, bottom = 14.dp).background(Color.Transparent)) {
            StatusDot(etat, size = 9.dp, pulse = false)
        }
        Column(Modifier.padding(start = 4.dp, top = 14.dp, end = 16.dp, bottom = 14.dp)) {
            Text(title, color = accent, style = MaterialTheme.typography.labelMedium)
            Text(detail, Modifier.padding(top = 2.dp), color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/**
 * Un nombre à une décimale, avec la virgule : `Locale.FRANCE` rend la « , »
 * quel que soit l'appareil.
 */
internal fun frDecimal(value: Double): String = "%.1f".format(Locale.FRANCE, value)

/** Une case chiffrée : l'étiquette, la valeur (« — » si absente), un détail et, au besoin, une jauge. */
@Composable
fun MetricTile(
    label: String,
    value: String?,
    modifier: Modifier = Modifier,
    detail: String? = null,
    progress: Float? = null,
    progressColor: Color? = null,
) {
    Column(modifier = modifier) {
        Etiquette(label)
        // A null value shows "—" in the dimmer onSurfaceVariant. An empty string is still shown as
        // given, in onSurface.
        Text(
            value ?: "—",
            modifier = Modifier.padding(top = Espace.fin),
            color = if (value == null) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.onSurface,
            style = ClusterType.mesure,
        )
        if (detail != null) Text(detail, color = MaterialTheme.colorScheme.onSurfaceVariant, style = ClusterType.meta)
        // The bar appears only when progress is given. It is clamped to 0..1 and filled with
        // progressColor, or with accent when that is null.
        if (progress != null) {
            Box(
                Modifier.padding(top = Espace.serre).fillMaxWidth().height(4.dp).clip(CircleShape)
                    .background(ClusterTheme.colors.surface2),
            ) {
                Box(
                    Modifier.fillMaxWidth(progress.coerceIn(0f, 1f)).fillMaxHeight()
                        .background(progressColor ?: ClusterTheme.colors.accent),
                )
            }
        }
    }
}

/**
 * La teinte d'une jauge : au-delà de [critical] l'erreur, de [warning] la veille, sinon en ligne.
 * Une température monte vers le danger ; une batterie y descend.
 */
@Composable
fun gaugeColorFor(value: Double, warning: Double, critical: Double, isTemperature: Boolean): Color = when {
    // The critical branch is tested first, and equality counts as reaching a threshold. For a
    // temperature with warning 70 and critical 85, 85 gives erreur, 72 gives endormi and 60 gives
    // enLigne. For a battery with warning 20 and critical 10, 10 gives erreur, 15 gives endormi
    // and 50 gives enLigne.
    if (isTemperature) value >= critical else value <= critical -> ClusterTheme.colors.erreur
    if (isTemperature) value >= warning else value <= warning -> ClusterTheme.colors.endormi
    else -> ClusterTheme.colors.enLigne
}

/** Un encart bordé ; [bordureVive] le détache davantage. */
@Composable
fun Panel(
    modifier: Modifier = Modifier,
    bordureVive: Boolean = false,
    padding: Dp = 16.dp,
    top: Dp = 0.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    // bordureVive only swaps the border colour.
    val bord = if (bordureVive) ClusterTheme.colors.bordureVive else ClusterTheme.colors.bordure
    // top is applied outside the border as a margin, while padding sits inside it around the
    // content. With top = 8.dp there are 8 dp of space above the panel and, by default, 16 dp
    // between its edge and the content.
    Column(
        modifier = modifier
            .padding(top = top)
            .fillMaxWidth()
            .clip(MaterialTheme.shapes.medium)
            .background(MaterialTheme.colorScheme.surface)
            .border(1.dp, bord, MaterialTheme.shapes.medium)
            .padding(padding),
        content = content,
    )
}

/** Ce qui tient lieu de contenu absent : un titre et, au besoin, une explication et une action. */
@Composable
fun EmptyState(
    title: String,
    message: String? = null,
    modifier: Modifier = Modifier,
    action: (@Composable () -> Unit)? = null,
) {
    Column(modifier = modifier.fillMaxWidth().padding(vertical = Espace.bloc)) {
        Text(title, color = MaterialTheme.colorScheme.onSurface, style = ClusterType.sousTitre)
        if (message != null) {
            Text(message, modifier = Modifier.padding(top = Espace.fin), color = MaterialTheme.colorScheme.onSurfaceVariant, style = ClusterType.corps)
        }
        // The action slot is wrapped in a Box only to give it Espace.bloc of space above.
        if (action != null) Box(Modifier.padding(top = Espace.bloc)) { action() }
    }
}
