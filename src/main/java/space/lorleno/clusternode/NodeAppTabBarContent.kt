/*
 * Builds the tab bar from every Tab entry, badges only the settings tab when showUpdateBadge is
 * true, and writes taps back into selectedTab.
 */
package space.lorleno.clusternode

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import space.lorleno.clusternode.ui.BarreOnglets
import space.lorleno.clusternode.ui.Onglet

internal class NodeAppTabBarContent(
    private val selectedTab: MutableState<Tab>,
    private val showUpdateBadge: State<Boolean>,
) : @Composable (() -> Unit) {
    @Composable
    override fun invoke() {
        // Badge de mise à jour affiché sur l'onglet des réglages uniquement
        val items = Tab.entries.map { tab ->
            Onglet(tab.label, tab.icon, tab == Tab.SETTINGS && showUpdateBadge.value)
        }
        val activeIndex = Tab.entries.indexOf(selectedTab.value)
        // Bar indices map to Tab.entries order, e.g. index 0 selects the first entry, so
        // activeIndex and onSelect stay consistent.
        val onSelect = { index: Int -> selectedTab.value = Tab.entries[index] }
        BarreOnglets(items, activeIndex, onSelect)
    }
}
