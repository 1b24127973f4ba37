package space.lorleno.clusternode.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import space.lorleno.clusternode.ui.theme.Espace

/**
 * One card per EtatModele case: EnService, Installe, AInstaller and TropGros. Every callback is an
 * empty lambda, and each card after the first is offset by Espace.page.
 */
private val EcranElementsLambda13: @Composable () -> Unit = {
        CarteModele(
            nom = "En service",
            stats = "8,1 mots/s · 579 Mo",
            etat = EtatModele.EnService
        )
        CarteModele(
            nom = "Installé",
            stats = "5,2 mots/s · 1,2 Go",
            etat = EtatModele.Installe({}, {}),
            modifier = Modifier.padding(top = Espace.page)
        )
        CarteModele(
            nom = "À installer",
            stats = "3,4 mots/s · 2,1 Go",
            etat = EtatModele.AInstaller(libelle = "Installer · 2,1 Go", surClic = {}),
            modifier = Modifier.padding(top = Espace.page)
        )
        CarteModele(
            nom = "Trop gros",
            stats = "trop gros pour ce téléphone",
            etat = EtatModele.TropGros,
            modifier = Modifier.padding(top = Espace.page)
        )
    }
