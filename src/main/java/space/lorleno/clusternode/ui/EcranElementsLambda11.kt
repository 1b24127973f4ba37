package space.lorleno.clusternode.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import space.lorleno.clusternode.ui.theme.Espace

/**
 * Two partNvidia values of different size, spaced by Espace.section, shown together for
 * comparison.
 */
private val EcranElementsLambda11: @Composable () -> Unit = {
        JaugeComparative(partNvidia = 12.4)
        Spacer(Modifier.padding(top = Espace.section))
        JaugeComparative(partNvidia = 2.1)
    }
