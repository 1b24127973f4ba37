/*
 * Builds the scrollable "donné" page from a contribution record, the node's UI state and a
 * readiness verdict. A missing contribution becomes an empty default record. Token counts are
 * turned into words with motsEnviron, then formatted by groupe or summarised by
 * phraseContribution. Work time is formatted by duree. The two taps go to the caller through
 * onAction and onRejoindre; the page holds no state of its own beyond its scroll position.
 */
package space.lorleno.clusternode.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import java.util.Locale
import space.lorleno.clusternode.data.NodeContribution
import space.lorleno.clusternode.node.NodeReadiness
import space.lorleno.clusternode.node.NodeUiState
import space.lorleno.clusternode.protocol.NodeState
import space.lorleno.clusternode.ui.theme.ClusterType
import space.lorleno.clusternode.ui.theme.Espace

/**
 * Page DONNÉ : ce que le téléphone a donné, ce que ça vaut,
 * et sa vitesse mesurée.
 */
@Composable
fun EcranDonne(
    ui: NodeUiState,
    contribution: NodeContribution?,
    readiness: NodeReadiness,
    peutRejoindre: Boolean,
    onAction: (NodeReadiness.ActionTarget) -> Unit,
    onRejoindre: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // With a default record, every read below works on zeros instead of null, so an absent
    // contribution looks the same as one with nothing in it.
    val c = contribution ?: NodeContribution()
    val vide = !c.hasAny
    val occupe = ui.state == NodeState.BUSY

    Column(modifier.fillMaxSize().verticalScroll(rememberScrollState())) {

        // --- 1. L'ÉLOGE : ce qu'on a donné, ce que ça vaut -----------------
        Column(Modifier.margePage().padding(top = Espace.souffle)) {
            Etiquette("Ce que ce téléphone a donné")
            // Example: 2 000 000 tokens become 1 500 000 words, shown with narrow no-break spaces;
            // an empty record shows "rien pour l’instant" in the zero style.
            Chiffre(
                valeur = if (vide) "rien" else groupe(motsEnviron(c.tokens)),
                unite = if (vide) "pour l’instant" else "mots",
                modifier = Modifier.padding(top = Espace.section),
                zero = vide,
            )
            // A busy node takes priority over an empty record, and an empty record takes priority
            // over the comparison phrase.
            Text(
                if (occupe) "il travaille en ce moment"
                else if (vide) "aucun travail reçu"
                else phraseContribution(c),
                modifier = Modifier.padding(top = Espace.serre),
                style = ClusterType.meta,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

        // --- 2. CE QUI BLOQUE : explication et action ----------------------
        if (!readiness.isGreen && !peutRejoindre) {
            // The blocker band shows only while readiness is not green and joining a parc is not
            // offered, because the join link in the facts section covers the other case.
            Bande(false, Modifier.padding(top = Espace.section)) {
                Text(readiness.explanation, style = ClusterType.titre, color = MaterialTheme.colorScheme.onSurface)
                readiness.actionLabel?.let {
                    // A label with no actionTarget still draws the button, but tapping it calls
                    // nothing.
                    Bouton(it, { readiness.actionTarget?.let(onAction) }, modifier = Modifier.padding(top = Espace.page))
                }
            }
        }

        // --- 3. FAITS ------------------------------------------------------
        Column(Modifier.margePage()) {
            Filet(Modifier.padding(top = Espace.section))
            Spacer(Modifier.padding(top = Espace.page))
            Column(verticalArrangement = Arrangement.spacedBy(Espace.bloc)) {
                // A zero count shows a dash and is dimmed.
                LigneFait(
                    "Questions traitées",
                    if (c.jobs > 0) groupe(c.jobs.toLong()) else "—",
                    attenue = c.jobs == 0,
                )
                LigneFait(
                    "Temps de travail",
                    if (c.workMs > 0) duree(c.workMs) else "—",
                    attenue = c.workMs == 0L,
                )
                // 20 tok/s shows "15,0 mots/s" because Locale.FRANCE gives a decimal comma. A zero
                // or missing rate also shows the placeholder, but attenue follows only a null
                // capability.
                LigneFait(
                    "Vitesse réelle",
                    // tok/s × 0,75 ≈ mots/s
                    ui.capability?.tokPerSec?.takeIf { it > 0 }
                        ?.let { "%.1f mots/s".format(Locale.FRANCE, it * 0.75) }
                        ?: "pas encore mesurée",
                    attenue = ui.capability == null,
                )
            }
            // Joining is offered as a link at the foot of the facts, separated by its own rule.
            if (peutRejoindre) {
                Filet(Modifier.padding(top = Espace.page))
                RangeeLien(Icone.PARC, "Rejoindre un parc", onClick = onRejoindre, modifier = Modifier.padding(top = Espace.serre))
            }
            Spacer(Modifier.padding(bottom = Espace.section))
        }
    }
}

/**
 * Reversing lets chunked(3) group from the units side. Example: 1234567 becomes "7654321", then
 * "765 432 1", then "1 234 567".
 */
private fun groupe(v: Long): String = v.toString().reversed().chunked(3).joinToString("\u202F").reversed()

private fun duree(ms: Long): String {
    // Integer division drops partial minutes. For example, 90 000 ms shows "1 min".
    val m = ms / 60000
    // Example: 3 725 000 ms is 62 min, which gives "1 h 02". Under an hour, only minutes are
    // shown.
    return if (m < 60) "$m min" else "${m / 60} h ${(m % 60).toString().padStart(2, '0')}"
}

/** Le nombre de mots donnés, traduit en un équivalent parlant. */
private fun phraseContribution(c: NodeContribution): String {
    val m = motsEnviron(c.tokens)
    // The thresholds are tested in ascending order. Example: 8 000 words falls under 15 000 and
    // gives 8000 / 800 = 10 articles, so this branch yields 1 to 18.
    return when {
        m < 800 -> "écrits pour d’autres"
        m < 15_000 -> "≈ ${m / 800} articles de journal"
        m < 50_000 -> "≈ un mémoire de fin d’études"
        else -> "≈ un roman"
    }
}

// ~0,75 mot par token
private fun motsEnviron(tokens: Long): Long = (tokens * 0.75).toLong()
