package space.lorleno.clusternode.ui.theme

import androidx.compose.ui.unit.dp

/**
 * # Échelle de rayons
 *
 * ## Rôle
 * Six paliers pour tout arrondi de la surface.
 */
object Rayon {
    val vif      = 5.dp

    val net      = 7.dp

    val doux     = 12.dp

    val bulle    = 18.dp

    val pastille = 24.dp

    /**
     * Far above half of any usual side, so shapes clamp to a pill.
     */
    val rond     = 999.dp
}
