package space.lorleno.clusternode.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import space.lorleno.clusternode.ui.theme.Espace

/**
 * Covers a partly filled gauge and the zero-fraction edge case, separated by Espace.bloc.
 */
private val EcranElementsLambda10: @Composable () -> Unit = {
        Jauge(fraction = 0.62f)
        Spacer(Modifier.padding(top = Espace.bloc))
        Jauge(fraction = 0f)
    }
