package space.lorleno.clusternode.ui

import androidx.compose.runtime.Composable

// Bouton de relance des chiffres publics du parc.
@Composable
internal fun ParcRetryButton(onRefresh: () -> Unit) {
    // The button keeps no state of its own; each tap calls onRefresh.
    GhostButton("Réessayer", onRefresh)
}
