/*
 * Wraps app.updates.SettingsSection() as a composable function object, usable wherever a
 * composable lambda is expected.
 */
package space.lorleno.clusternode

import androidx.compose.runtime.Composable

internal class NodeAppSettingsSection(
    private val app: ClusterNodeApp,
) : @Composable (() -> Unit) {
    @Composable
    override fun invoke() {
        app.updates.SettingsSection()
    }
}
