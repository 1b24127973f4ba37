package space.lorleno.clusternode.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.Dp

/**
 * Rendu vectoriel des [Trace]s : traits fins de couleur [couleur], sans remplissage, mis à
 * l'échelle sur [taille] et tournés de [rotation] degrés autour du centre.
 */
@Composable
fun Tracer(
    trace: Trace,
    couleur: Color,
    taille: Dp,
    modifier: Modifier = Modifier,
    rotation: Float = 0f,
) {
    // Chemins SVG parsés une fois par trace et mis en cache, réutilisés à échelle variable.
    val chemins = remember(trace) { trace.chemins.map { PathParser().parsePathString(it).toPath() } }

    Canvas(modifier = modifier.size(taille)) {
        // A 44 px canvas with a side of 22 gives a scale of 2.
        val echelle = size.width / trace.cote
        // The stroke is drawn inside the scale, so its width scales too: 1.6 × 2 = 3.2 px.
        val trait = Stroke(width = trace.epaisseur, cap = StrokeCap.Round, join = StrokeJoin.Round)

        // Rotation stays outside the scale so it turns around the pixel centre of the canvas.
        withTransform({ rotate(rotation, center) }) {
            withTransform({ scale(echelle, echelle, pivot = Offset.Zero) }) {
                for (chemin in chemins) {
                    drawPath(chemin, color = couleur, style = trait)
                }
            }
        }
    }
}
