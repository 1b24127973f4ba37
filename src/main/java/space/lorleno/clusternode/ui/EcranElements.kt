package space.lorleno.clusternode.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import space.lorleno.clusternode.ui.theme.Espace

/**
 * Les éléments de l'interface, chacun dans ses états.
 */
@Composable
fun EcranElements(
    onFermer: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // `remember` keeps these values across recompositions only; a configuration change that
    // recreates the screen resets them to true, 0 and "".
    var interrupteur by remember { mutableStateOf(true) }
    var segment by remember { mutableStateOf(0) }
    var champ by remember { mutableStateOf("") }

    // `verticalScroll` lets the whole gallery scroll once its groups are taller than the screen.
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .margePage(),
    ) {
        Spacer(Modifier.padding(top = Espace.page))
        Retour(onFermer)
        Spacer(Modifier.padding(top = Espace.bloc))
        EnTeteEcran(
            titre = "Les éléments",
            sous = "Chaque objet, dans chacun de ses états.",
        )

        Groupe("Bouton plein") {
            BoutonPlein("Action à confiance", onClick = {}, modifier = Modifier.fillMaxWidth())
        }
        Groupe("Bouton creux") {
            BoutonCreux("Action à faible portée", onClick = {}, modifier = Modifier.fillMaxWidth())
        }
        Groupe("Rangée de réglage") {
            RangeeReglage(
                icone = Icone.PRISE,
                titre = "Actif",
                active = true,
                surSwitch = { interrupteur = it },
            )
            // With a no-op `surSwitch` and a fixed `active`, this row cannot change state when
            // tapped.
            RangeeReglage(
                icone = Icone.ONDE, titre = "Inactif", active = false,
                surSwitch = {},
            )
            // This row shows `interrupteur`, which only the first row's switch writes, so toggling
            // "Actif" flips this row while "Actif" itself keeps showing true.
            RangeeReglage(
                icone = Icone.ECRAN, titre = "Indisponible", active = interrupteur,
                surSwitch = {}, desactive = false,
            )
        }
        Groupe("Rangée de lien") {
            RangeeLien(Icone.CHAINE, "Cliquable", sousTitre = "Mène quelque part", onClick = {})
        }
        Groupe("Sélecteur segmenté") {
            val options = listOf("Un", "Deux", "Trois")
            // The selection lives in `segment`, so only this selector moves when tapped.
            Segments(options, segment, { segment = it })
            Spacer(Modifier.padding(top = Espace.bloc))
            // The index is fixed at 1 and the callback does nothing, so this selector always shows
            // "Deux" whatever is tapped.
            Segments(listOf("Un", "Deux", "Trois"), 1, {}, desactive = false)
        }
        Groupe("Interrupteur") {
            RangeeReglage(icone = Icone.CROIX, titre = "Avec icône", active = true, surSwitch = {})
        }
        Groupe("Chiffre") {
            Chiffre(valeur = "42", libelle = "absences")
        }
        Groupe("Jauge") {
            Jauge(actif = "12", total = "32", depense = "3,8", budget = "10")
        }
        Groupe("Jauge comparative") {
            JaugeComparative(
                valeurA = "12", poidsA = 3f,
                valeurB = "20", poidsB = 5f,
            )
        }
        Groupe("Ligne de fait") {
            val mesure = listOf("3", "2", "5", "1", "4")
            LigneFait(carte = "Tests détectés", mesure = mesure, actif_ = 3)
        }
        Groupe("Champ de saisie") {
            // Both fields read and write the same `champ`, so text typed in either one appears in
            // both.
            ChampTexte("Normal", champ, { champ = it }, placeholder = "FLK-XXXXXX")
            Spacer(Modifier.padding(top = Espace.bloc))
            ChampTexte(
                "En erreur", champ, { champ = it },
                placeholder = "FLK-XXXXXX", erreur = true,
            )
        }
        Groupe("Carte de modèle") {
            CarteModele(
                icone = Icone.PRISE, categorie = "TCP",
                principal = "TCP détecte ce qui est réellement possible.",
            )
        }
        Groupe("En cours") {
            Progression(progression = 0.7f)
        }
        Groupe("Icônes") {
            LigneIcones(
                listOf(
                    Icone.CRAYON to {},
                    Icone.POUBELLE to {},
                    Icone.EXPORT to {},
                    Icone.COEUR to {},
                    Icone.ENGRENAGE to {},
                    Icone.ECLAIR to {},
                    Icone.CHAINE to {},
                ),
            )
        }
        Groupe("Bande") {
            Bande("Contrôle perdu · le travail en cours s'arrête proprement")
        }

        Spacer(Modifier.padding(bottom = Espace.chapitre))
    }
}

@Composable
private fun Groupe(titre: String, contenu: @Composable () -> Unit) {
    // Each group opens with `Espace.souffle` above its label.
    Column(modifier = Modifier.fillMaxWidth().padding(top = Espace.souffle)) {
        Etiquette(titre)
        Spacer(Modifier.padding(top = Espace.bloc))
        contenu()
    }
}
