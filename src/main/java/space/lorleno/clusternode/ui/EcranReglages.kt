/*
 * Builds a scrollable settings screen from the node settings, the installed models and the
 * catalogue. It first works out which model is active, with a readable name and a size, then lays
 * out ruled sections for that model, lending, the park, the phone name and the version. The screen
 * keeps only its scroll position and the version row's press state; every change goes back up
 * through the callbacks. The version row reacts only to a long press, and an optional caller block
 * comes after it.
 */
package space.lorleno.clusternode.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import java.util.Locale
import space.lorleno.clusternode.data.CatalogModel
import space.lorleno.clusternode.data.LocalModel
import space.lorleno.clusternode.data.NodeSettings
import space.lorleno.clusternode.profile.ModelPrediction
import space.lorleno.clusternode.ui.theme.ClusterType
import space.lorleno.clusternode.ui.theme.Espace
import space.lorleno.clusternode.ui.theme.Taille

// ============================================================================
//  LE RÉGLAGE — le modèle en service, le prêt du téléphone, le parc,
//  le nom du téléphone et la version (appui long : diagnostic).
// ============================================================================

@Composable
fun EcranReglages(
    settings: NodeSettings?,
    modelesInstalles: List<LocalModel>,
    modelId: String? = null,
    catalogue: List<Pair<CatalogModel, ModelPrediction.Prediction>>,
    version: String,
    /**
     * Bloc facultatif, affiché après la version.
     */
    contenuSupplementaire: (@Composable () -> Unit)? = null,
    onPreter: (Boolean) -> Unit,
    onRejoindre: () -> Unit,
    onNom: (String) -> Unit,
    onDiagnostic: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // le modèle en service : nom lisible + taille
    val idActif = modelId ?: settings?.selectedModelId
        ?: modelesInstalles.firstOrNull()?.id
    // The active id is the explicit modelId, else the saved selection, else the first installed
    // model, and it is null only when all three are missing. The name is the catalogue name cut
    // before " · " and trimmed, so "Alpha · 3B" gives "Alpha". If the id is not in the catalogue,
    // or the cut leaves nothing, the raw id is shown.
    val nomActif = idActif?.let { id ->
        catalogue.firstOrNull { it.first.id == id }
            ?.first?.name?.substringBefore(" · ")?.trim()?.takeIf { it.isNotEmpty() }
            ?: id
    }
    // The installed file's byte count comes first and the catalogue entry is the fallback. It
    // stays null when the id is in neither list.
    val octets = idActif?.let { id ->
        modelesInstalles.firstOrNull { it.id == id }?.sizeBytes
            ?: catalogue.firstOrNull { it.first.id == id }?.first?.sizeBytes
    }

    // The scroll state is remembered, so the position survives recomposition.
    Column(
        modifier = modifier.fillMaxSize().verticalScroll(rememberScrollState()).margePage(),
        horizontalAlignment = Alignment.Start,
    ) {
        Spacer(Modifier.padding(top = Espace.section))

        // ── le modèle en service ──
        Etiquette("Le modèle en service")
        Spacer(Modifier.padding(top = Espace.page))
        // Dimming follows a missing size, not a missing name, so a named model with an unknown
        // size also shows a dimmed "—".
        LigneFait(
            libelle = nomActif ?: "Aucun modèle installé",
            valeur = octets?.let { poids(it) } ?: "—",
            attenue = octets == null,
        )

        Filet(Modifier.padding(top = Espace.section))
        Spacer(Modifier.padding(top = Espace.section))

        // ── le don ──
        RangeeReglage(Icone.APPAREIL, "Prêter ce téléphone", settings?.pret ?: true, onPreter)
        // The lending toggle above reads as on while settings are still null.
        Text(
            "Il répond pour les autres la nuit, branché, au frais, écran éteint. Jamais quand tu t’en sers.",
            style = ClusterType.corps,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(top = Espace.serre),
        )

        // A missing or blank natsToken counts as not joined, which gives the join label and no
        // detail. Any other token shows "Inviter" with "relié". Both cases call onRejoindre.
        Spacer(Modifier.padding(top = Espace.page))

        // ── le parc ──
        RangeeLien(
            icone = Icone.PARC,
            libelle = if (settings?.natsToken.isNullOrBlank()) "Rejoindre un parc" else "Inviter",
            detail = if (settings?.natsToken.isNullOrBlank()) null else "relié",
            onClick = onRejoindre,
        )

        Filet(Modifier.padding(top = Espace.section))
        Spacer(Modifier.padding(top = Espace.section))

        // ── le nom du téléphone ──
        Etiquette("Le nom de ce téléphone")
        Spacer(Modifier.padding(top = Espace.serre))
        Text(
            "C’est lui que voit celui qui tient le parc.",
            style = ClusterType.corps,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.padding(top = Espace.page))
        // The field shows an empty string while settings are null. Each edit goes straight to
        // onNom, so the text shown is whatever the caller passes back through settings.
        ChampTexte(
            null,
            settings?.nodeName ?: "",
            onNom,
        )

        Filet(Modifier.padding(top = Espace.section))
        Spacer(Modifier.padding(top = Espace.page))

        // ── la version — un appui long ouvre le diagnostic ──
        RangeeVersion(version, onDiagnostic)

        // ── le contenu supplémentaire, s'il y en a ──
        if (contenuSupplementaire != null) {
            // The spacer is added only with the block, so no empty gap is left when there is none.
            Spacer(Modifier.padding(top = Espace.page))
            contenuSupplementaire()
        }

        Spacer(Modifier.padding(bottom = Espace.section))
    }
}

// La version, avec le diagnostic derrière : le clic simple ne fait rien,
// l'appui long ouvre le diagnostic.
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun RangeeVersion(version: String, onDiagnostic: () -> Unit) {
    // This source is shared with combinedClickable so that its press state drives the alpha fade.
    // With indication null, the fade is the only feedback on a press.
    val interaction = remember { MutableInteractionSource() }
    val enfonce by interaction.collectIsPressedAsState()
    // A plain tap runs an empty handler. Only onLongClick opens the diagnostic.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(Taille.rangee)
            .graphicsLayer { alpha = if (enfonce) 0.55f else 1f }
            .combinedClickable(
                interactionSource = interaction,
                indication = null,
                onClick = { /* la version est juste là */ },
                onLongClick = onDiagnostic,
            ),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        // The weight makes the label take all the leftover width, which pushes the version to the
        // far end.
        Text("Version", style = ClusterType.corps, color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.weight(1f))
        Spacer(Modifier.width(Espace.bloc))
        Text(version, style = ClusterType.mesure, color = MaterialTheme.colorScheme.onSurface)
    }
}

/**
 * Sizes use decimal units. From 1_000_000_000 bytes up, the value has one decimal with a French
 * comma, so 1_500_000_000 gives "1,5 Go". Below that, integer division truncates, so 999_999_999
 * gives "999 Mo" and anything under a million gives "0 Mo".
 */
private fun poids(octets: Long): String =
    if (octets >= 1_000_000_000L) String.format(Locale.FRANCE, "%.1f Go", octets / 1e9)
    else "${octets / 1_000_000} Mo"
