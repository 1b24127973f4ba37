package space.lorleno.clusternode.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import space.lorleno.clusternode.ui.theme.Espace

/**
 * Primary and non-primary Bouton side by side; both click handlers are empty.
 */
private val EcranElementsLambda1: @Composable () -> Unit = {
        Bouton(texte = "Disponible", surClic = {})
        Bouton(
            texte = "Indisponible",
            surClic = {},
            primaire = false,
            modifier = Modifier.padding(top = Espace.bloc)
        )
    }
