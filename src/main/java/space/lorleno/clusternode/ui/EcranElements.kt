/*
 * Builds a scrolling sample screen that shows each interface element in its different states,
 * stacked in one Column. Three remembered values drive the only samples that respond to input: one
 * switch row, the first segmented selector and both text fields. Groupe puts each sample under a
 * label with the same spacing. Segments and JaugeComparative are private helpers used only here.
 * The screen's only real action is onFermer, which is handed to Retour.
 */
package space.lorleno.clusternode.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import java.util.Locale
import space.lorleno.clusternode.ui.theme.ClusterTheme
import space.lorleno.clusternode.ui.theme.ClusterType
import space.lorleno.clusternode.ui.theme.Rayon
import space.lorleno.clusternode.ui.theme.Espace

/**
 * Les éléments de l'interface, chacun dans ses états.
 */
@Composable
fun EcranElements(
    onFermer: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Only the first settings row reads and writes this. remember keeps it across recompositions,
    // but it goes back to true when the screen leaves the composition.
    var interrupteur by remember { mutableStateOf(true) }
    // This is the selected index of the first selector, and 0 starts it on the first option.
    var segment by remember { mutableStateOf(0) }
    // Both text fields read and write this one string, so typing in either field changes both.
    var champ by remember { mutableStateOf("") }

    // The screen needs verticalScroll because its samples can be taller than the screen. margePage
    // comes after the scroll modifier, so it applies to the content that scrolls rather than to
    // the scrolling viewport.
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .margePage(),
    ) {
        Spacer(Modifier.padding(top = Espace.page))
        // Tapping back calls the screen's close callback.
        Retour(onFermer)
        Spacer(Modifier.padding(top = Espace.bloc))
        EnTeteEcran(
            titre = "Les éléments",
            sous = "Chaque objet, dans chacun de ses états.",
        )

        Groupe("Bouton plein") {
            Bouton(texte = "Disponible", onClick = {})
            // With primaire = false, this button shows the non-primary look. Its onClick does
            // nothing, like every sample action here.
            Bouton(
                texte = "Indisponible",
                onClick = {},
                primaire = false,
                modifier = Modifier.padding(top = Espace.bloc)
            )
        }
        Groupe("Bouton creux") {
            BoutonCreux("Action à faible portée", onClick = {}, modifier = Modifier.fillMaxWidth())
        }
        Groupe("Rangée de réglage") {
            // This is the only switch row tied to state, so it is the only one that toggles.
            RangeeReglage(
                icone = Icone.PRISE,
                titre = "Actif",
                active = interrupteur,
                surSwitch = { interrupteur = it },
            )
            RangeeReglage(
                icone = Icone.ONDE, titre = "Inactif", active = false,
                surSwitch = {},
            )
            // Disabled: the switch is greyed and ignores taps.
            RangeeReglage(
                icone = Icone.ECRAN, titre = "Indisponible", active = false,
                surSwitch = {}, desactive = true,
            )
        }
        Groupe("Rangée de lien") {
            RangeeLien(Icone.PARC, "Cliquable", detail = "Mène quelque part", onClick = {})
        }
        Groupe("Sélecteur segmenté") {
            val options = listOf("Un", "Deux", "Trois")
            // The selected index and its setter come from the remembered segment value.
            Segments(options, segment, { segment = it })
            Spacer(Modifier.padding(top = Espace.bloc))
            // Disabled, with the index fixed at 1: this selector always shows "Deux" and ignores taps.
            Segments(listOf("Un", "Deux", "Trois"), 1, {}, desactive = true)
        }
        Groupe("Interrupteur") {
            RangeeReglage(icone = Icone.REGLAGE, titre = "Avec icône", active = true, surSwitch = {})
        }
        Groupe("Chiffre") {
            Chiffre(valeur = "42", unite = "absences")
        }
        Groupe("Jauge") {
            // A fraction of 0.62 shows a partly filled gauge, and 0 shows an empty one.
            Jauge(fraction = 0.62f)
            Spacer(Modifier.padding(top = Espace.bloc))
            Jauge(fraction = 0f)
        }
        Groupe("Jauge comparative") {
            // JaugeComparative divides this percentage by 100, so 12.4 draws a gauge at 0.124. The
            // call below with 2.1 draws it at 0.021.
            JaugeComparative(partNvidia = 12.4)
            Spacer(Modifier.padding(top = Espace.section))
            JaugeComparative(partNvidia = 2.1)
        }
        Groupe("Ligne de fait") {
            LigneFait(libelle = "Avec valeur", valeur = "8,0 Go/s")
            LigneFait(libelle = "Sans valeur", valeur = "—", derniereDeGroupe = true)
        }
        Groupe("Champ de saisie") {
            // Typing here also changes the error field below, because both fields use champ.
            ChampTexte("Normal", champ, { champ = it }, indice = "FLK-XXXXXX")
            Spacer(Modifier.padding(top = Espace.bloc))
            ChampTexte(
                "En erreur", champ, { champ = it },
                indice = "FLK-XXXXXX", erreur = true,
            )
        }
        Groupe("Carte de modèle") {
            // Each of the four cards shows a different EtatModele state. Installe takes two
            // lambdas, and here both are no-ops.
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
                etat = EtatModele.AInstaller(libelle = "Installer · 2,1 Go", onInstaller = {}),
                modifier = Modifier.padding(top = Espace.page)
            )
            CarteModele(
                nom = "Trop gros",
                stats = "trop gros pour ce téléphone",
                etat = EtatModele.TropGros,
                modifier = Modifier.padding(top = Espace.page)
            )
        }
        Groupe("En cours") {
            EnCours("Mesure en cours")
        }
        Groupe("Icônes") {
            Row(horizontalArrangement = Arrangement.spacedBy(Espace.bloc)) {
                // Every Icone entry is drawn in one Row. A Row does not wrap, so each new entry
                // makes the line wider.
                Icone.entries.forEach { Glyphe(it, MaterialTheme.colorScheme.onSurface) }
            }
        }
        Groupe("Bande") {
            Bande(accent = false) { TitreBande("Contrôle perdu · le travail en cours s'arrête proprement") }
        }

        // This leaves room at the bottom so the last group can scroll fully into view.
        Spacer(Modifier.padding(bottom = Espace.chapitre))
    }
}

@Composable
private fun Groupe(titre: String, contenu: @Composable () -> Unit) {
    // Every group gets the same space above it, so groups are evenly separated.
    Column(modifier = Modifier.fillMaxWidth().padding(top = Espace.souffle)) {
        Etiquette(titre)
        Spacer(Modifier.padding(top = Espace.bloc))
        // The content is placed inside this Column, so several children given by the caller stack
        // vertically under the label.
        contenu()
    }
}

/** L'en-tête d'un écran : son titre et une ligne qui dit à quoi il sert. */
@Composable
private fun EnTeteEcran(titre: String, sous: String) {
    // These two elements have no container of their own, so they are laid out by the caller's
    // Column, one under the other.
    TitreEcran(titre)
    Text(
        sous,
        modifier = Modifier.padding(top = Espace.bloc),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = ClusterType.corps,
    )
}

/** Un sélecteur segmenté : une option choisie parmi quelques-unes. */
@Composable
private fun Segments(
    options: List<String>,
    choisi: Int,
    surChoix: (Int) -> Unit,
    desactive: Boolean = false,
) {
    // clip comes before background, so the fill is cut to the rounded corners.
    Row(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(Rayon.doux))
            .background(ClusterTheme.colors.surface2),
    ) {
        // Each option has weight 1f, so the options share the width equally: three options take
        // one third each. An option is highlighted only when its index equals choisi, so an index
        // out of range highlights nothing. pressable comes before padding, so the padded area is
        // part of each option's touch target.
        options.forEachIndexed { i, option ->
            Text(
                option,
                modifier = Modifier.weight(1f)
                    .background(if (i == choisi) MaterialTheme.colorScheme.primary else Color.Transparent)
                    .pressable(enabled = !desactive) { surChoix(i) }
                    .padding(vertical = Espace.serre),
                color = if (i == choisi) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurface,
                textAlign = TextAlign.Center,
                style = ClusterType.corps,
            )
        }
    }
}

/** La part d'une carte Nvidia que tient cet appareil, en pourcentage. */
@Composable
private fun JaugeComparative(partNvidia: Double, modifier: Modifier = Modifier) {
    Column(modifier = modifier.fillMaxWidth()) {
        // The percentage is scaled to a fraction for Jauge: 12.4 becomes 0.124f.
        Jauge((partNvidia / 100).toFloat())
        // Locale.FRANCE uses a comma as the decimal mark, and %.1f keeps one decimal place, so
        // 12.4 is shown as "12,4". The %% produces a literal percent sign.
        Text(
            "%.1f %% d’une carte Nvidia".format(Locale.FRANCE, partNvidia),
            modifier = Modifier.padding(top = Espace.fin),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = ClusterType.meta,
        )
    }
}
