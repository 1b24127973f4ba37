package space.lorleno.clusternode.ui

import androidx.compose.runtime.Composable

/**
 * The second row uses the em-dash placeholder and ends the group.
 */
private val EcranElementsLambda12: @Composable () -> Unit = {
        LigneFait(libelle = "Avec valeur", valeur = "8,0 Go/s")
        LigneFait(libelle = "Sans valeur", valeur = "—", derniereDeGroupe = true)
    }
