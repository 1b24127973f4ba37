package space.lorleno.clusternode.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import space.lorleno.clusternode.ui.theme.ClusterTheme
import space.lorleno.clusternode.ui.theme.Espace

/**
 * Contenus composables sans capture, partagés par le composeur.
 */
private val lambda1: @Composable () -> Unit = {
                Tracer(
                    trace = Trace.COCHE,
                    couleur = MaterialTheme.colorScheme.background,
                    taille = 18.dp
                )
            }

/**
 * Declared once at top level with no captured state, so the same instance is reused on every
 * recomposition instead of being reallocated.
 */
private val lambda2: @Composable () -> Unit = { Roue() }

/**
 * A 2 dp corner radius on a 4 dp tall bar is half its height, so both ends of the 32 dp bar are
 * fully rounded.
 */
private val lambda3: @Composable () -> Unit = {
            // Séparateur discret
            Box(
                Modifier
                    .padding(top = Espace.bloc, bottom = Espace.page)
                    .size(32.dp, 4.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(ClusterTheme.colors.bordureVive)
            )
        }
