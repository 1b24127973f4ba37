/*
 * Draws a 24 dp tab pictogram: the NavIcon is mapped to an Icone drawn by Glyphe, then a Canvas of
 * the same size optionally paints a corner dot over it.
 */
package space.lorleno.clusternode.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * The when is exhaustive, so a new NavIcon value without a matching Icone branch will not compile.
 */
private fun NavIcon.icone(): Icone =
    when (this) {
        NavIcon.PARLER -> Icone.PARLER
        NavIcon.ETAT -> Icone.ETAT
        NavIcon.MODELES -> Icone.MODELES
        NavIcon.JOURNAL -> Icone.JOURNAL
        NavIcon.REGLAGES -> Icone.REGLAGES
    }

/**
 * Le pictogramme d'une destination d'onglet ; [pastille] ajoute en coin un point
 * de la même couleur que le pictogramme.
 */
@Composable
@Suppress("FunctionNaming")
fun NavGlyph(
    icon: NavIcon,
    couleur: Color,
    pastille: Boolean = false,
) {
    Box(modifier = Modifier.size(24.dp)) {
        Glyphe(icon.icone(), couleur, taille = 24.dp)
        if (pastille) {
            Canvas(Modifier.size(24.dp)) {
                // Center 2 dp in from the top-right corner with a 3 dp radius, so the dot reaches
                // 1 dp past the top and right edges.
                drawCircle(couleur, radius = 3.dp.toPx(), center = Offset(size.width - 2.dp.toPx(), 2.dp.toPx()))
            }
        }
    }
}
