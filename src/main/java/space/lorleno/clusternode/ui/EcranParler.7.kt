package space.lorleno.clusternode.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import space.lorleno.clusternode.chat.TelechargementMieux
import space.lorleno.clusternode.ui.theme.ClusterTheme
import space.lorleno.clusternode.ui.theme.ClusterType
import space.lorleno.clusternode.ui.theme.Espace

/** Téléchargement du mieux-modèle : nom, jauge, octets faits sur total. Annuler. */
@Composable
internal fun TelechargementDuMieux(
    mieux: TelechargementMieux,
    onAnnuler: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            // The name takes all width left after « Annuler » and is held to one line, so a long
            // name never pushes the button off the row.
            Text(mieux.nom, style = ClusterType.etiquette, color = MaterialTheme.colorScheme.onSurface, maxLines = 1, modifier = Modifier.weight(1f))
            // The padding comes after pressable, so it lies inside the pressable area and enlarges
            // the touch target beyond the bare word.
            Text("Annuler", style = ClusterType.etiquette, color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier
                    .pressable(onClick = rappelTemoin("annuler téléchargement", onAnnuler))
                    .padding(start = Espace.page, top = Espace.serre, bottom = Espace.serre))
        }
        Jauge(mieux.fraction, Modifier.padding(top = Espace.bloc))
        // Both calls pass octetsTotal as their second argument, so the done and total figures
        // share one reference value.
        Text(
            "${go(mieux.octetsFaits, mieux.octetsTotal)} sur ${go(mieux.octetsTotal, mieux.octetsTotal)}",
            style = ClusterType.meta, color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(top = Espace.serre))
    }
}

/** Ligne de refus : le texte et « D’accord » pour la fermer. */
@Composable
internal fun Refus(texte: String, onFermer: () -> Unit, modifier: Modifier = Modifier) {
    Row(modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        // Unlike the download name, the refusal text has no line limit: it wraps, and its weight
        // keeps « D’accord » at the right edge.
        Text(texte, style = ClusterType.meta, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.weight(1f))
        Text("D’accord", style = ClusterType.etiquette, color = ClusterTheme.colors.accent,
            modifier = Modifier
                .pressable(onClick = rappelTemoin("fermer refus", onFermer))
                .padding(start = Espace.page, top = Espace.serre, bottom = Espace.serre))
    }
}
