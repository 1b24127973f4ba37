package space.lorleno.clusternode.ui

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.runtime.Composable

/**
 * Zero on all four sides, so no system bar or keyboard padding applies.
 */
internal object FeuilleJoindreInsets {
    @Composable
    operator fun invoke(): WindowInsets = WindowInsets(0, 0, 0, 0)
}
