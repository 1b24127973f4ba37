/*
 * Draws the plus trace at 22 dp in the given ink, as a composable called like a function; the only
 * state it reads is whether the sheet is open.
 */
package space.lorleno.clusternode.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class TracePlus(
    private val encre: Color,
    private val feuilleOuverte: Boolean,
) {
    @Composable
    operator fun invoke() {
        // An open sheet turns the plus 45 degrees, so it reads as a cross.
        Tracer(
            Trace.PLUS,
            encre,
            22.dp,
            rotation = if (feuilleOuverte) 45f else 0f,
        )
    }
}
