/*
 * Draws the cluster as a network diagram: a coordinator card at the top centre and device cards in
 * centred rows below it, joined by curved links painted on a Canvas placed behind the cards.
 * ParcGraphique sizes everything from the node count. fanPlaces gives each card its offset.
 * lienCourbe and pointSurCourbe share controlPoint, so the animated packet dots ride exactly on
 * the stroked curve. A single infinite `flux` value drives every dot, and tapping a card reports
 * it through onSelect, or reports null when it was already selected.
 */
package space.lorleno.clusternode.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import kotlin.math.hypot
import space.lorleno.clusternode.ui.theme.ClusterColors
import space.lorleno.clusternode.ui.theme.ClusterTheme
import space.lorleno.clusternode.ui.theme.ClusterType

/**
 * Représentation GRAPHIQUE du parc : un réseau vivant — un nœud COORDINATEUR
 * relié par des courbes de Bézier aux appareils de calcul, disposés en
 * rangées régulières, cartes pleines jusqu'à 10 (au-delà, cartes compactes
 * multi-rangées). Les liens des appareils au travail sont éclairés d'un flux
 * de paquets dirigé coordinateur → appareil ; l'épaisseur du lien suit les
 * tokens/s. Un fond de points habille le dessin.
 */
private const val FULL_CARD_LIMIT = 10

/**
 * Total height grows with the number of rows. With 5 nodes in full mode there are 3 rows, so the
 * height is 64 + 34 + 64×3 + 12×2 + 12×2 = 338dp. With no nodes, 52dp is added below the
 * coordinator to make room for the empty-state text.
 */
@Composable
fun ParcGraphique(
    nodes: List<ParcNode>,
    coordinatorHost: String,
    modifier: Modifier = Modifier,
    queueDepth: Int? = null,
    /** Appui sur une carte → sélection (null = recliquer pour désélectionner). */
    onSelect: (ParcNode?) -> Unit = {},
    /** Nœud sélectionné : sa carte est encadrée d'un contour accent. */
    selectedId: String? = null,
) {
    val colors = ClusterTheme.colors
    val density = LocalDensity.current
    val pleines = nodes.size <= FULL_CARD_LIMIT
    // Géométrie des cartes : pleines jusqu'à 10 appareils, compactes au-delà.
    val carteL = if (pleines) 152.dp else 100.dp
    val carteH = if (pleines) 64.dp else 42.dp
    val coordL = 168.dp
    val coordH = 64.dp
    val ecartV = 34.dp
    val ecartRangee = 12.dp
    val bord = 12.dp
    val parRangee = if (pleines) 2 else 3
    // Ceiling division: 5 nodes at 2 per row gives (5 + 1) / 2 = 3 rows. An empty list gives 0
    // rows, so the `rangees - 1` in the height formula is never reached.
    val rangees = if (nodes.isEmpty()) 0 else (nodes.size + parRangee - 1) / parRangee
    // Hauteur selon le nombre de rangées : le réseau s'étire avec le parc.
    val hauteur = if (nodes.isEmpty()) coordH + bord * 2 + 52.dp else
        coordH + ecartV + carteH * rangees + ecartRangee * (rangees - 1) + bord * 2

    // Un battement partagé par le flux des liens.
    val transition = rememberInfiniteTransition(label = "parc")
    // Runs linearly from 0 to 1 over 2200 ms, then jumps back to 0. It is used as the phase along
    // each curve for the moving packets.
    val flux by transition.animateFloat(
        initialValue = 0f, targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(2200, easing = LinearEasing), RepeatMode.Restart),
        label = "flux",
    )

    BoxWithConstraints(
        modifier = modifier
            .fillMaxWidth()
            .height(hauteur)
            .clip(RoundedCornerShape(10.dp))
            .background(MaterialTheme.colorScheme.background),
    ) {
        val largeur = maxWidth
        // Positions are recomputed only when the count, the measured width or the card mode
        // changes. Card sizes and per-row count all follow from `pleines`, so they are covered by
        // that key.
        val positions = remember(nodes.size, largeur, pleines) {
            fanPlaces(nodes.size, largeur, carteL, carteH, coordH, bord, ecartV, ecartRangee, parRangee)
        }
        // The coordinator is centred horizontally and sits `bord` below the top edge. The device
        // positions from fanPlaces use the same `bord` and `coordH`, so both layouts stay aligned.
        val coordPos = DpOffset((largeur - coordL) / 2, bord)

        // Liens + flux + fond points : dessin pur, sous les cartes.
        val coordCenter = Offset(
            with(density) { (coordPos.x + coordL / 2).toPx() },
            with(density) { (coordPos.y + coordH).toPx() },
        )
        // coordCenter is the bottom-centre of the coordinator card in pixels, where every link
        // starts. The halo is moved up by half the card height so it glows around the card's
        // middle. The Canvas is declared before the cards so the cards are drawn on top of it.
        Canvas(Modifier.fillMaxSize()) {
            drawDotGrid(colors.pointGrille)
            // Halo doux autour du coordinateur.
            drawCircle(
                Brush.radialGradient(
                    colors = listOf(colors.accent.copy(alpha = 0.11f), Color.Transparent),
                    center = Offset(coordCenter.x, coordCenter.y - coordH.toPx() / 2),
                    radius = 130.dp.toPx(),
                ),
                radius = 130.dp.toPx(),
                center = Offset(coordCenter.x, coordCenter.y - coordH.toPx() / 2),
            )
            nodes.forEachIndexed { i, node ->
                val pos = positions.getOrNull(i) ?: return@forEachIndexed
                // Each link ends at the top-centre of its device card.
                val cible = Offset(pos.x.toPx() + carteL.toPx() / 2, pos.y.toPx())
                val actif = node.etat == EtatVisuel.AU_TRAVAIL
                val couleur = node.etat.color(colors)
                val chemin = lienCourbe(coordCenter, cible)
                // Épaisseur portée par le débit live (plancher 1dp, repli 1dp si
                // la mesure manque).
                val epaisseurDp = node.tokPerSec?.let { 1f + (it.toFloat() / 12f).coerceIn(0f, 2.2f) } ?: 1f
                // Stroke width is 1dp plus tokens per second divided by 12, with the extra capped
                // at 2.2. So 18 tok/s gives 2.5dp, and anything from 26.4 tok/s up gives 3.2dp.
                val epaisseur = epaisseurDp * 1.dp.toPx()
                // The wide faint halo is drawn first, so the main stroke painted next sits on top
                // of it.
                if (actif) {
                    // Halo du lien éclairé.
                    drawPath(chemin, couleur.copy(alpha = 0.16f), style = Stroke(width = epaisseur + 7.dp.toPx()))
                }
                // Only the RETRAIT state gets a dashed stroke (4dp on, 5dp off). Links that are
                // not active use the neutral bordureVive colour whatever their state.
                drawPath(
                    chemin,
                    if (actif) couleur.copy(alpha = 0.75f) else colors.bordureVive,
                    style = Stroke(
                        width = epaisseur,
                        pathEffect = if (node.etat == EtatVisuel.RETRAIT)
                            PathEffect.dashPathEffect(floatArrayOf(4.dp.toPx(), 5.dp.toPx())) else null,
                    ),
                )
                // Flux de paquets coordinateur → appareil (deux têtes déphasées).
                if (actif) {
                    for (k in 0 until 2) {
                        // Each link is offset by 0.17 per index so the dots don't move in
                        // lockstep. The second dot trails the first by half the curve, and % 1
                        // wraps the phase. For example, flux 0.9 with i = 1 and k = 1 gives 1.57,
                        // which wraps to 0.57.
                        val t = (flux + i * 0.17f + k * 0.5f) % 1f
                        val p = pointSurCourbe(coordCenter, cible, t)
                        // A large translucent disc under a small solid one gives each packet a
                        // glow.
                        drawCircle(couleur.copy(alpha = 0.20f), radius = 8.dp.toPx(), center = p)
                        drawCircle(couleur, radius = 3.dp.toPx(), center = p)
                    }
                }
            }
        }

        // Nœud coordinateur — la source du réseau.
        CoordinatorCard(
            host = coordinatorHost,
            queueDepth = queueDepth,
            highlighted = nodes.any { it.etat == EtatVisuel.AU_TRAVAIL },
            modifier = Modifier.offset(coordPos.x, coordPos.y).size(coordL, coordH),
        )

        // Cartes d'appareils en avant-plan.
        nodes.forEachIndexed { i, node ->
            val pos = positions.getOrNull(i) ?: return@forEachIndexed
            // Selection is matched by id, so the highlight survives the list being rebuilt with
            // new node objects.
            val estSelectionne = node.id == selectedId
            Box(
                modifier = Modifier.offset(pos.x, pos.y).size(carteL, carteH)
                    .clickable {
                        // Tapping the selected card sends null, which clears the selection.
                        // Tapping any other card sends that node.
                        onSelect(if (estSelectionne) null else node)
                    },
            ) {
                // In compact mode the card shows only the status dot and the name line.
                DeviceCard(node, selected = estSelectionne, compact = !pleines)
            }
        }

        // The text sits in the 52dp of extra height reserved for the empty case.
        if (nodes.isEmpty()) {
            Text(
                text = "aucun appareil connecté",
                color = colors.texte3,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 10.dp),
            )
        }
    }
}

/**
 * The card fills the Box it is given; ParcGraphique sets its size and offset. Its look is chosen
 * from the node state, the selection flag and the compact flag.
 */
@Composable
private fun DeviceCard(node: ParcNode, selected: Boolean, compact: Boolean) {
    val colors = ClusterTheme.colors
    val couleur = node.etat.couleur()
    val actif = node.etat == EtatVisuel.AU_TRAVAIL
    // Both sleeping and retiring devices count as withdrawn: their name text is dimmed and their
    // border is muted.
    val retrait = node.etat == EtatVisuel.ENDORMI || node.etat == EtatVisuel.RETRAIT
    // Contour : accent si la carte est sélectionnée (prime sur l'état),
    // couleur d'état si l'appareil est au travail, discret s'il dort ou se
    // retire, neutre sinon.
    val bordureCouleur = when {
        // Branch order sets priority: selection overrides activity, and activity overrides the
        // withdrawn look.
        selected -> colors.accent
        actif -> couleur.copy(alpha = 0.8f)
        retrait -> colors.bordure
        else -> colors.bordureVive
    }
    // The border thickens to 1.5dp whenever the card is selected or at work.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .clip(RoundedCornerShape(10.dp))
            .background(colors.surface3)
            .border(width = if (selected || actif) 1.5.dp else 1.dp, color = bordureCouleur, shape = RoundedCornerShape(10.dp))
            .padding(horizontal = 9.dp, vertical = 7.dp),
        verticalArrangement = Arrangement.SpaceBetween,
    ) {
        // Ligne titre : pastille d'état + nom.
        Row(verticalAlignment = Alignment.CenterVertically) {
            StatusDot(state = node.etat, size = if (compact) 6.dp else 7.dp)
            Text(
                text = node.name ?: "anonyme",
                style = ClusterType.meta,
                color = if (retrait) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.onSurface,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        if (!compact) {
            Text(
                text = node.model ?: "aucun modèle",
                style = ClusterType.meta,
                color = colors.texte3,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Débit live quand la mesure existe, sinon un tiret.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The number and unit are separated by a narrow no-break space so they stay on one
                // line. Without a measurement a dash is shown, in the dimmed colour.
                val rateText = node.tokPerSec?.let { "${frDecimal(it)}\u202ftok/s" } ?: "—"
                Text(
                    text = rateText,
                    style = ClusterType.meta,
                    color = if (node.tokPerSec == null) colors.texte3 else couleur,
                )
                // Marks the card for the device that is running this UI.
                if (node.isMe) {
                    Text(text = "ici", style = ClusterType.meta, color = colors.texte3)
                }
            }
        }
    }
}

/**
 * `highlighted` is passed as true when any device is at work. It switches the icon, the label and
 * the border to the accent colour.
 */
@Composable
private fun CoordinatorCard(host: String, queueDepth: Int?, highlighted: Boolean, modifier: Modifier = Modifier) {
    val colors = ClusterTheme.colors
    val accent = if (highlighted) colors.accent else colors.texte3
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(colors.surface2)
            .border(1.dp, if (highlighted) colors.accent else colors.bordureVive, RoundedCornerShape(12.dp))
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.SpaceBetween,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Icône maison : trois barres horizontales.
            Canvas(Modifier.size(13.dp)) {
                // Three bars are drawn at 22%, 50% and 78% of the icon height. The middle bar
                // spans 55% of the width and the outer bars 90%.
                for (i in 0..2) {
                    val y = size.height * (0.22f + i * 0.28f)
                    val fin = if (i == 1) 0.55f else 0.9f
                    drawLine(accent, Offset(size.width * 0.05f, y), Offset(size.width * 0.05f + size.width * fin, y), strokeWidth = 1.6.dp.toPx())
                }
            }
            Text(
                text = "coordinateur",
                style = ClusterType.label,
                color = accent,
                modifier = Modifier.padding(start = 6.dp),
            )
        }
        Text(text = host, style = ClusterType.meta, color = colors.texte3, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // File du coordinateur : « — en file » tant que la mesure manque.
        val qTxt = if (queueDepth == null) "— en file" else "$queueDepth en file"
        // A non-empty queue is coloured with the sleeping-state colour, and an empty queue uses
        // onSurfaceVariant.
        val qcol = when {
            queueDepth == null -> colors.texte3
            queueDepth > 0 -> colors.endormi
            else -> MaterialTheme.colorScheme.onSurfaceVariant
        }
        Text(text = qTxt, style = ClusterType.meta, color = qcol)
    }
}

/**
 * Dots are placed on a 22dp grid starting half a step in from the top-left corner, each with a
 * 0.5dp radius. The loops cover the whole canvas, so the number of dots grows with its area.
 */
private fun DrawScope.drawDotGrid(couleur: Color) {
    val pas = 22.dp.toPx()
    val r = 1.dp.toPx() / 2f
    var y = pas / 2f
    while (y < size.height) {
        var x = pas / 2f
        while (x < size.width) {
            drawCircle(couleur, radius = r, center = Offset(x, y))
            x += pas
        }
        y += pas
    }
}

/** Courbe quadratique douce entre deux points, bombée (perpendiculaire au segment). */
private fun lienCourbe(de: Offset, vers: Offset): Path {
    val ctrl = controlPoint(de, vers)
    return Path().apply {
        moveTo(de.x, de.y)
        quadraticTo(ctrl.x, ctrl.y, vers.x, vers.y)
    }
}

/**
 * The control point is the midpoint pushed sideways along the unit perpendicular (-dy, dx) by 12%
 * of the segment length. For a link from (0,0) to (0,100), the midpoint is (0,50) and the bulge is
 * 12, giving a control point at (-12,50). The minimum length of 1 prevents a division by zero when
 * both points coincide.
 */
private fun controlPoint(de: Offset, vers: Offset): Offset {
    val mx = (de.x + vers.x) / 2f
    val my = (de.y + vers.y) / 2f
    val dx = vers.x - de.x
    val dy = vers.y - de.y
    val len = hypot(dx, dy).coerceAtLeast(1f)
    val bombe = len * 0.12f
    return Offset(mx - dy / len * bombe, my + dx / len * bombe)
}

/** Point de Bézier quadratique au paramètre t ∈ [0,1] le long du même lien. */
private fun pointSurCourbe(de: Offset, vers: Offset, t: Float): Offset {
    // This recomputes the same control point as lienCourbe, so the point lies exactly on the drawn
    // path. With the standard quadratic Bézier weights, t = 0 gives `de` and t = 1 gives `vers`.
    val ctrl = controlPoint(de, vers)
    val u = 1f - t
    return Offset(
        u * u * de.x + 2f * u * t * ctrl.x + t * t * vers.x,
        u * u * de.y + 2f * u * t * ctrl.y + t * t * vers.y,
    )
}

/** Positions DP des N appareils, en rangées EXACTEMENT régulières (la
 *  dernière rangée, partielle, est centrée). */
private fun fanPlaces(
    n: Int, largeur: Dp,
    carteL: Dp, carteH: Dp, coordH: Dp, bord: Dp, ecartV: Dp, ecartRangee: Dp, parRangee: Int,
): List<DpOffset> {
    // Cards in a row are separated horizontally by `tiny` (10dp), and rows are separated
    // vertically by `ecartRangee`. The first row starts `ecartV` below the coordinator.
    if (n == 0) return emptyList()
    val tiny = 10.dp
    val yBase = bord + coordH + ecartV
    return List(n) { i ->
        val rangee = i / parRangee
        val col = i % parRangee
        // The count of nodes from this row's start onward tells whether this row is full or the
        // partial last row.
        val resteRangee = n - rangee * parRangee
        val colsCetteRangee = if (resteRangee >= parRangee) parRangee else resteRangee
        val largeurRangee = carteL * colsCetteRangee + tiny * (colsCetteRangee - 1)
        // Each row is centred on its own width. A full row of two 152dp cards is 314dp wide. For 5
        // nodes, i = 4 lands alone in row 2, with a row width of 152dp, so it is centred at
        // (largeur - 152) / 2.
        val x = (largeur - largeurRangee) / 2 + (carteL + tiny) * col
        val y = yBase + (carteH + ecartRangee) * rangee
        DpOffset(x, y)
    }
}
