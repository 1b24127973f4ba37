package space.lorleno.clusternode.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import space.lorleno.clusternode.chat.ChatUiState
import space.lorleno.clusternode.chat.ModeleMeilleur
import space.lorleno.clusternode.chat.Routage
import space.lorleno.clusternode.ui.theme.ClusterTheme
import space.lorleno.clusternode.ui.theme.ClusterType
import space.lorleno.clusternode.ui.theme.Espace

// Affiche la note en cours, ou le modèle meilleur qui répond avec de quoi revenir au rapide.
@Composable
private fun QuiParle(state: ChatUiState, surRevenir: () -> Unit) {
    // While mieuxEnCours is true the note is dropped, so only the model line can show.
    val texte = if (state.mieuxEnCours) null else state.note
    // Draws nothing when there is no note and no better model actively answering.
    if (texte == null && (!state.surLeMeilleur || state.meilleur == null)) return

    Row(
        margePage(Modifier.fillMaxWidth()).padding(top = Espace.bloc),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (texte != null) {
            // Weight 1f gives the note all width left in the row.
            EnCours(texte, Modifier.weight(1f))
        } else {
            // Reaching here means texte is null, so the check above guarantees surLeMeilleur is
            // true and meilleur is non-null.
            Text(
                text = "${state.meilleur!!.nom} répond maintenant.",
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                style = ClusterType.meta,
            )
            // Switching back stays disabled while a reply is running or the better model is still
            // in progress.
            Text(
                "Revenir au rapide",
                modifier = Modifier
                    .pressable(
                        enabled = !state.busy && !state.mieuxEnCours,
                        onClick = rappelTemoin("revenir au rapide", surRevenir),
                    )
                    .padding(start = Espace.page, top = Espace.serre, bottom = Espace.serre),
                color = ClusterTheme.colors.accent,
                style = ClusterType.etiquette,
            )
        }
    }
}


// Demande confirmation avant de télécharger le modèle sur le réseau mobile.
@Composable
private fun SurDonneesMobiles(
    cible: ModeleMeilleur,
    surConfirmer: () -> Unit,
    surAnnuler: () -> Unit,
) {
    Bande {
        Text(
            "${go(cible.octets)} à télécharger sur le réseau mobile.",
            color = MaterialTheme.colorScheme.onSurface,
            style = ClusterType.titre,
        )
        Row(
            Modifier.padding(top = Espace.page),
            verticalAlignment = Alignment.Top,
        ) {
            // Equal weights split the row evenly between both buttons, with Espace.bloc between
            // them.
            Bouton("Télécharger", onClick = surConfirmer, modifier = Modifier.weight(1f))
            Spacer(Modifier.width(Espace.bloc))
            BoutonCreux("Plus tard", onClick = surAnnuler, modifier = Modifier.weight(1f))
        }
    }
}


// Demande confirmation avant qu'un message ne sorte du téléphone.
@Composable
private fun SortieDeDonnees(par: Routage.Parc, surConfirmer: () -> Unit, surAnnuler: () -> Unit) {
    Bande {
        Text(
            "Ce message va sortir de ce téléphone.",
            color = MaterialTheme.colorScheme.onSurface,
            style = ClusterType.titre,
        )
        Row(
            Modifier.padding(top = Espace.page),
            verticalAlignment = Alignment.Top,
        ) {
            Bouton("Envoyer", onClick = surConfirmer, modifier = Modifier.weight(1f))
            Spacer(Modifier.width(Espace.bloc))
            BoutonCreux("Garder ici", onClick = surAnnuler, modifier = Modifier.weight(1f))
        }
    }
}
