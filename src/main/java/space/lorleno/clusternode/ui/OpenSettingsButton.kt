package space.lorleno.clusternode.ui

import androidx.compose.runtime.Composable

@Composable
private fun OpenSettingsButton(onOpenSettings: () -> Unit) {
    // This differs from OwnerSettingsButton only in its label; both pass onOpenSettings through
    // unchanged.
    GhostButton("Ouvrir les réglages", onOpenSettings)
}
