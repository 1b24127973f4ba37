package space.lorleno.clusternode.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.sp
import java.util.Locale
import space.lorleno.clusternode.chat.ChatTurn
import space.lorleno.clusternode.chat.ChatUiState
import space.lorleno.clusternode.chat.TurnRoute
import space.lorleno.clusternode.ui.theme.ClusterTheme
import space.lorleno.clusternode.ui.theme.ClusterType
import space.lorleno.clusternode.ui.theme.Espace

@Composable
private fun Reponse(
    text: String,
    meta: String?,
    erreur: Boolean = false,
    /** Ligne « mieux répondre », à côté de « Copier ». */
    mieux: LigneMieux? = null,
    onMieux: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    val clipboard = LocalClipboardManager.current
    // Keyed on text, so a new reply resets the label from "Copié" back to "Copier".
    var copie by remember(text) { mutableStateOf(false) }
    Column(modifier = modifier.fillMaxWidth()) {
        Text(
            text, style = ClusterType.corps.copy(lineHeight = 26.sp),
            color = if (erreur) ClusterTheme.colors.erreur else MaterialTheme.colorScheme.onSurface,
        )
        // Error replies get no copy or "mieux" row; only meta is shown, under the text.
        if (!erreur) {
            Row(
                Modifier.padding(top = Espace.bloc),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    if (copie) "Copié" else "Copier",
                    style = ClusterType.etiquette,
                    color = if (copie) ClusterTheme.colors.accent
                    else MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier
                        .pressable { clipboard.setText(AnnotatedString(text)); copie = true }
                        .padding(top = Espace.serre, end = Espace.page, bottom = Espace.serre),
                )
                if (mieux != null) {
                    Text(
                        mieux.libelle,
                        style = ClusterType.etiquette,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier
                            .pressable(enabled = mieux.actif, onClick = rappelTemoin("mieux répondre", onMieux))
                            .padding(top = Espace.serre, end = Espace.page, bottom = Espace.serre),
                    )
                }
                if (meta != null) Text(meta, style = ClusterType.meta, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        } else if (meta != null) {
            Text(
                meta, style = ClusterType.meta, color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(top = Espace.bloc),
            )
        }
    }
}

private fun pied(tour: ChatTurn, etat: ChatUiState): String? = when (tour.route) {
    // The model name is shown only when this turn used the model that etat.meilleur points to;
    // otherwise just "ici".
    TurnRoute.LOCAL -> etat.meilleur?.takeIf { tour.model == it.id }?.let { "ici, avec ${it.nom}" } ?: "ici"
    TurnRoute.PARC -> tour.nodeName?.let { "sur $it" } ?: "sur le parc"
    null -> null
}.orEmpty().ifEmpty { null }

/** Octets en Go : deux décimales tant que l'échelle reste sous le gigaoctet, une au-delà. */
private fun go(octets: Long, echelle: Long = Long.MAX_VALUE): String {
    // Decimal gigabytes (1e9), not 1024³. Example: 1_500_000_000 bytes with the default scale
    // gives "1,5 Go", with a comma because of Locale.FRANCE.
    val go = octets / 1e9
    // Example: 123_456_789 bytes with a scale of 500_000_000 gives "0,12 Go".
    val format = if (echelle < 1_000_000_000L) "%.2f Go" else "%.1f Go"
    return String.format(Locale.FRANCE, format, go)
}
