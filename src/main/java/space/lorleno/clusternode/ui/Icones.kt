/*
 * Draws line-art icons on a Compose Canvas. Glyphe sizes the Canvas to taille, converts the shared
 * stroke width Trait.glyphe to pixels once, and hands it with the colour to one private DrawScope
 * drawer per Icone value. Each drawer places its shapes as fractions of the canvas width and
 * height, so the glyph scales with taille while the line thickness stays the same.
 */
package space.lorleno.clusternode.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import space.lorleno.clusternode.ui.theme.Taille
import space.lorleno.clusternode.ui.theme.Trait

/** Glyphe dessiné au trait. */
@Composable
fun Glyphe(
    icone: Icone,
    couleur: Color,
    modifier: Modifier = Modifier,
    taille: Dp = Taille.icone,
) {
    Canvas(modifier = modifier.size(taille)) {
        // t is read once per draw and passed to every drawer, which also derive corner radii, dot
        // sizes and bar heights from it; a larger taille therefore does not thicken the lines.
        val t = Trait.glyphe.toPx()
        // A new Icone value needs both a branch here and its own drawer below.
        when (icone) {
            Icone.PRISE -> dessinerPrise(couleur, t)
            Icone.ONDE -> dessinerOnde(couleur, t)
            Icone.ECRAN -> dessinerEcran(couleur, t)
            Icone.MODELE -> dessinerModele(couleur, t)
            Icone.PARC -> dessinerParc(couleur, t)
            Icone.APPAREIL -> dessinerAppareil(couleur, t)
            Icone.REGLAGE -> dessinerReglage(couleur, t)
            Icone.HORLOGE -> dessinerHorloge(couleur, t)
            Icone.PARLER -> dessinerParler(couleur, t)
            Icone.ETAT -> dessinerEtat(couleur, t)
            Icone.MODELES -> dessinerModeles(couleur, t)
            Icone.JOURNAL -> dessinerJournal(couleur, t)
            Icone.REGLAGES -> dessinerReglages(couleur, t)
        }
    }
}

/**
 * On a 100 px canvas the body spans x 28–72 and y 10–52. The prongs run from the top edge down to
 * the body's top edge, and the cable runs from the body's bottom edge to the canvas bottom.
 */
private fun DrawScope.dessinerPrise(c: Color, t: Float) {
    // Boîtier
    drawRoundRect(
        color = c,
        topLeft = Offset(size.width * 0.28f, size.height * 0.10f),
        size = Size(size.width * 0.44f, size.height * 0.42f),
        cornerRadius = CornerRadius(t * 1.5f),
        style = Stroke(width = t),
    )
    // Deux picots
    drawLine(c, Offset(size.width * 0.40f, 0f), Offset(size.width * 0.40f, size.height * 0.10f), t)
    // The prongs sit at 40% and 60% of the width, symmetric about the centre line used by the
    // cable.
    drawLine(c, Offset(size.width * 0.60f, 0f), Offset(size.width * 0.60f, size.height * 0.10f), t)
    // Câble
    drawLine(c, Offset(size.width * 0.5f, size.height * 0.52f), Offset(size.width * 0.5f, size.height), t)
}

private fun DrawScope.dessinerOnde(c: Color, t: Float) {
    // Trois arcs concentriques partant du point bas-centre.
    listOf(0.92f, 0.62f, 0.32f).forEachIndexed { i, fraction ->
        val rayon = size.width * fraction / 2f
        // All three arcs share this centre. The sweep runs from 200° to 340°, so each arc opens
        // downward and is symmetric about the vertical through cx. Its diameter is the fraction of
        // the width: 92%, 62% and 32%.
        val cx = size.width / 2f
        val cy = size.height * 0.78f
        drawArc(
            color = c,
            startAngle = 200f,
            sweepAngle = 140f,
            useCenter = false,
            topLeft = Offset(cx - rayon, cy - rayon),
            size = Size(rayon * 2, rayon * 2),
            style = Stroke(width = t),
        )
        // This runs only on the last pass, so the dot is drawn once. Its centre is at 0.80 of the
        // height, just below the arcs' centre at 0.78.
        if (i == 2) drawCircle(c, radius = t * 1.1f, center = Offset(cx, size.height * 0.80f))
    }
}

/**
 * The slash runs from 0.14 to 0.86 of the width, past the monitor's 0.24–0.76 edges, so it crosses
 * the outline on both sides.
 */
private fun DrawScope.dessinerEcran(c: Color, t: Float) {
    // Moniteur
    drawRoundRect(
        color = c,
        topLeft = Offset(size.width * 0.24f, size.height * 0.10f),
        size = Size(size.width * 0.52f, size.height * 0.80f),
        cornerRadius = CornerRadius(t * 2f),
        style = Stroke(width = t),
    )
    // Trait oblique en travers
    drawLine(c, Offset(size.width * 0.14f, size.height * 0.88f), Offset(size.width * 0.86f, size.height * 0.12f), t)
}

private fun DrawScope.dessinerModele(c: Color, t: Float) {
    // Trois losanges empilés (couches / modèles).
    listOf(0.22f, 0.50f, 0.78f).forEach { y ->
        val path = Path().apply {
            // Each diamond reaches 0.14 of the height above and below its y. At 0.22, 0.50 and
            // 0.78, neighbouring tips meet exactly at 0.36 and 0.64, and the stack spans 0.08 to
            // 0.92.
            moveTo(size.width * 0.10f, size.height * y)
            lineTo(size.width * 0.50f, (y - 0.14f) * size.height)
            lineTo(size.width * 0.90f, size.height * y)
            lineTo(size.width * 0.50f, (y + 0.14f) * size.height)
            close()
        }
        drawPath(path, color = c, style = Stroke(width = t))
    }
}

private fun DrawScope.dessinerParc(c: Color, t: Float) {
    // Nœud central + deux secondaires reliés par des branches.
    val central = Offset(size.width * 0.5f, size.height * 0.30f)
    val gauche = Offset(size.width * 0.18f, size.height * 0.80f)
    val droite = Offset(size.width * 0.82f, size.height * 0.80f)
    // The branches run centre to centre. The circles are only stroked, so the line segments stay
    // visible inside each outline.
    drawLine(c, central, gauche, t)
    drawLine(c, central, droite, t)
    listOf(central, gauche, droite).forEach {
        drawCircle(c, radius = size.width * 0.11f, center = it, style = Stroke(width = t))
    }
}

private fun DrawScope.dessinerAppareil(c: Color, t: Float) {
    drawRoundRect(
        color = c,
        topLeft = Offset(size.width * 0.26f, size.height * 0.06f),
        size = Size(size.width * 0.48f, size.height * 0.88f),
        cornerRadius = CornerRadius(t * 2.5f),
        style = Stroke(width = t),
    )
    // A short bar near the bottom of the outline, from 0.42 to 0.58 of the width.
    drawLine(c, Offset(size.width * 0.42f, size.height * 0.80f), Offset(size.width * 0.58f, size.height * 0.80f), t)
}

private fun DrawScope.dessinerReglage(c: Color, t: Float) {
    // Deux curseurs décalés.
    val position = 0.33f
    drawLine(c, Offset(size.width * 0.08f, size.height * position), Offset(size.width * 0.92f, size.height * position), t)
    drawLine(c, Offset(size.width * 0.08f, size.height * 0.67f), Offset(size.width * 0.92f, size.height * 0.67f), t)
    // The knobs have no Stroke style, so they are filled discs. They sit at x 0.34 on the upper
    // rail and 0.66 on the lower.
    drawCircle(c, size.width * 0.11f, Offset(size.width * 0.34f, size.height * position))
    drawCircle(c, size.width * 0.11f, Offset(size.width * 0.66f, size.height * 0.67f))
}

private fun DrawScope.dessinerHorloge(c: Color, t: Float) {
    drawCircle(c, radius = size.width * 0.42f, center = Offset(size.width / 2f, size.height / 2f), style = Stroke(width = t))
    // Both hands start at the centre. One rises to 0.26 of the height, the other reaches 0.72 of
    // the width.
    drawLine(c, Offset(size.width / 2f, size.height / 2f), Offset(size.width / 2f, size.height * 0.26f), t)
    drawLine(c, Offset(size.width / 2f, size.height / 2f), Offset(size.width * 0.72f, size.height / 2f), t)
}

private fun DrawScope.dessinerParler(c: Color, t: Float) {
    // Bulle de conversation.
    drawRoundRect(
        color = c,
        topLeft = Offset(size.width * 0.14f, size.height * 0.18f),
        size = Size(size.width * 0.72f, size.height * 0.50f),
        cornerRadius = CornerRadius(size.width * 0.14f, size.width * 0.14f),
        style = Stroke(width = t),
    )
    // The path is left open, so only two sides of the tail are stroked. The third side lies on the
    // bubble's bottom edge at 0.68.
    val queue = Path().apply {
        moveTo(size.width * 0.30f, size.height * 0.68f)
        lineTo(size.width * 0.30f, size.height * 0.86f)
        lineTo(size.width * 0.46f, size.height * 0.68f)
    }
    drawPath(queue, color = c, style = Stroke(width = t))
}

private fun DrawScope.dessinerEtat(c: Color, t: Float) {
    // Point plein entouré d'un anneau : point de statut.
    val centre = Offset(size.width / 2f, size.height / 2f)
    // minDimension keeps both circles inside a non-square canvas: a filled dot of radius 0.16 and
    // a ring of radius 0.38.
    drawCircle(c, size.minDimension * 0.16f, centre)
    drawCircle(c, size.minDimension * 0.38f, centre, style = Stroke(width = t))
}

private fun DrawScope.dessinerModeles(c: Color, t: Float) {
    // Trois couches de tailles décroissantes.
    listOf(0.72f to 0.28f, 0.56f to 0.50f, 0.40f to 0.72f).forEachIndexed { i, (w, y) ->
        drawRoundRect(
            color = c.copy(alpha = 1f - i * 0.22f),
            topLeft = Offset((size.width - size.width * w) / 2f, size.height * y - t),
            size = Size(size.width * w, t * 2f),
            cornerRadius = CornerRadius(t),
        )
    }
}

private fun DrawScope.dessinerJournal(c: Color, t: Float) {
    // Lignes de journal : marge + lignes de longueurs variées.
    val x = size.width * 0.18f
    listOf(1.0f, 0.82f, 1.0f, 0.55f).forEachIndexed { i, largeur ->
        val y = size.height * (0.26f + i * 0.16f)
        drawLine(
            c.copy(alpha = if (i == 3) 0.6f else 1f),
            Offset(x, y),
            Offset(x + size.width * 0.64f * largeur, y),
            t,
        )
    }
}

private fun DrawScope.dessinerReglages(c: Color, t: Float) {
    // Deux glissières avec curseurs décalés.
    val gauche = size.width * 0.16f
    val droite = size.width * 0.84f
    // Each pair holds the rail's height fraction and the knob's position along the rail. For cur
    // 0.66, the knob's x is 0.16 + 0.68 × 0.66 ≈ 0.61 of the width.
    listOf(0.36f to 0.66f, 0.66f to 0.36f).forEach { (ligne, cur) ->
        val y = size.height * ligne
        // The rails are drawn fainter and at 0.8t, so the full-colour knobs stand out against
        // them.
        drawLine(c.copy(alpha = 0.7f), Offset(gauche, y), Offset(droite, y), t * 0.8f)
        drawCircle(c, size.minDimension * 0.10f, Offset(gauche + (droite - gauche) * cur, y))
    }
}
