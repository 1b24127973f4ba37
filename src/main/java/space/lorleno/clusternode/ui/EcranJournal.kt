/*
 * Renders a full-screen event log in Compose, with a header, an optional in-progress notice, a
 * scrolling list of events and a close button. The caller supplies the events, the in-progress
 * text and one callback, which both the back control and the bottom button invoke. Each row shows
 * the event's time of day and its message, coloured by severity. Only whether the in-progress text
 * is empty matters, since its content is never displayed.
 */
package space.lorleno.clusternode.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import space.lorleno.clusternode.node.NodeEvent
import space.lorleno.clusternode.ui.theme.ClusterTheme
import space.lorleno.clusternode.ui.theme.ClusterType
import space.lorleno.clusternode.ui.theme.Espace

/**
 * Journal détaillé des événements, affichés dans l'ordre inverse de la liste.
 */
@Composable
fun EcranJournal(
    evenements: List<NodeEvent>,
    generationEnCours: String,
    onFermer: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        Column(modifier = Modifier.margePage().padding(top = Espace.section, bottom = Espace.bloc)) {
            Retour(onFermer)
            Spacer(Modifier.padding(top = Espace.bloc))
            Etiquette("Journal")
            // The count is the size of the whole list passed in, not the number of rows currently
            // visible.
            Text(
                text = "${evenements.size} lignes · aucun contenu de conversation",
                modifier = Modifier.padding(top = Espace.serre),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = ClusterType.meta,
            )
        }
        Filet()

        // Signale une génération en cours, sans en montrer le contenu.
        if (generationEnCours.isNotEmpty()) {
            EnCours("une génération est en cours", modifier = Modifier.margePage().padding(vertical = Espace.serre))
            Filet()
        }

        // weight(1f) lets the list take whatever height the header and footer leave, so the close
        // button stays on screen however long the list grows.
        LazyColumn(
            modifier = Modifier.weight(1f).margePage(),
            contentPadding = PaddingValues(vertical = Espace.page),
            verticalArrangement = Arrangement.spacedBy(Espace.serre),
        ) {
            // asReversed puts the last element of the list first, so events [a, b, c] display as
            // c, b, a.
            items(evenements.asReversed()) { ligne -> Ligne(ligne) }
        }

        Filet()
        Column(modifier = Modifier.margePage().padding(vertical = Espace.bloc)) {
            BoutonCreux("Fermer le journal", onFermer)
        }
    }
}

@Composable
private fun Ligne(evenement: NodeEvent) {
    Row(modifier = Modifier.fillMaxWidth()) {
        Text(heure(evenement.timestamp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = ClusterType.meta)
        Spacer(Modifier.width(Espace.bloc))
        // Couleur selon la gravité : erreur en rouge, avertissement en teinte « endormi ».
        Text(
            evenement.message,
            modifier = Modifier.weight(1f),
            color = when (evenement.level) {
                // Any level other than ERROR or WARN falls through to the default onSurface
                // colour.
                NodeEvent.Level.ERROR -> ClusterTheme.colors.erreur
                NodeEvent.Level.WARN -> ClusterTheme.colors.endormi
                else -> MaterialTheme.colorScheme.onSurface
            },
            style = ClusterType.meta,
        )
    }
}

/**
 * HH gives a 24-hour clock, and the timestamp is treated as epoch milliseconds rendered in the
 * device's default time zone.
 */
private val format = SimpleDateFormat("HH:mm:ss", Locale.FRANCE)
private fun heure(ts: Long): String = format.format(Date(ts))
