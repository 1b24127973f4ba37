package space.lorleno.clusternode.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import space.lorleno.clusternode.ui.theme.ClusterTheme
import space.lorleno.clusternode.ui.theme.ClusterType
import space.lorleno.clusternode.ui.theme.Espace
import space.lorleno.clusternode.ui.theme.Rayon
import space.lorleno.clusternode.ui.theme.Taille

@Composable
private fun ATelecharger(texte: String, surTelecharger: () -> Unit, surPlusTard: () -> Unit) {
    Bande {
        Text(texte, color = MaterialTheme.colorScheme.onSurface, style = ClusterType.titre)
        Row(
            Modifier.padding(top = Espace.page), Arrangement.Start, Alignment.Top,
        ) {
            // Both buttons have weight 1f, so they split the width left beside the spacer equally.
            Bouton("Télécharger", surTelecharger, Modifier.weight(1f))
            Spacer(Modifier.width(Espace.bloc))
            BoutonCreux(
                "Plus tard", surPlusTard, Modifier.weight(1f),
                couleur = MaterialTheme.colorScheme.onSurface,
            )
        }
    }
}

@Composable
private fun EnTete(
    modele: String?, horsLigne: Boolean, aideOuverte: Boolean, surEffacer: () -> Unit,
) {
    // Whether the explanation about the two models is shown below the header.
    var aideAffichee by rememberSaveable { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth(), Arrangement.Top, Alignment.Start) {
        Row(
            margePage(Modifier.fillMaxWidth().height(Taille.cible)),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) lets the model name take the leftover width and pushes the actions to the
            // end. One line keeps the row at Taille.cible height. A null model shows a
            // placeholder.
            Text(
                modele ?: "aucun modèle", Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurface, maxLines = 1, style = ClusterType.corps,
            )
            // The "?" button exists only when aideOuverte is true.
            if (aideOuverte) {
                Text(
                    "?", Modifier.clip(RoundedCornerShape(Rayon.rond)).pressable(
                        action = { aideAffichee = !aideAffichee },
                    ).padding(horizontal = Espace.bloc, vertical = Espace.fin),
                    color = if (aideAffichee) ClusterTheme.colors.accent
                    else MaterialTheme.colorScheme.onSurfaceVariant,
                    style = ClusterType.etiquette,
                )
            }
            // When offline the label carries no click handler at all, so surEffacer can never be
            // called while horsLigne is true.
            Text(
                if (horsLigne) "hors ligne" else "Effacer",
                if (horsLigne) Modifier else clickableSansRipple(
                    Modifier.clip(RoundedCornerShape(Rayon.vif)), surEffacer
                ).padding(horizontal = Espace.serre, vertical = Espace.fin),
                color = if (horsLigne) MaterialTheme.colorScheme.onSurfaceVariant
                else ClusterTheme.colors.accent,
                style = ClusterType.meta,
            )
        }
        // The toggle state is kept even while aideOuverte is false, so the explanation reappears
        // as it was left once the help is allowed again. rememberSaveable also keeps it across
        // configuration changes.
        if (aideOuverte && aideAffichee) Text(
            "Deux modèles vivent ici. L’un répond vite, l’autre répond mieux et fait attendre.",
            margePage(Modifier).padding(bottom = Espace.bloc),
            color = MaterialTheme.colorScheme.onSurfaceVariant, style = ClusterType.meta,
        )
    }
}
