package space.lorleno.clusternode.ui

import androidx.compose.runtime.Composable

@Composable
private fun OwnerSettingsButton(onOpenSettings: () -> Unit) {
    // The callback is forwarded as given, so the caller's lambda alone decides what this opens.
    GhostButton("Régler le propriétaire", onOpenSettings)
}
