package space.lorleno.clusternode.ui.theme

import androidx.compose.ui.unit.dp

/**
 * Épaisseurs de trait, en dp.
 */
object Trait {
    /**
     * Stroke widths, from hairline up to focus ring.
     */
    val filet = 1.dp
    val glyphe = 1.6.dp
    val citation = 2.dp
    val focus = 3.dp
}
