/*
 * Renders EcranJournal bound to the app controller's events flow. It checks that a line logged
 * before composition is shown. It also checks that a line logged afterwards appears too, because
 * collectAsState recomposes whenever the flow emits. The controller comes from the application, so
 * both log calls and the screen share one event list.
 */
package space.lorleno.clusternode.ui

import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import space.lorleno.clusternode.ClusterNodeApp
import space.lorleno.clusternode.avecHote
import space.lorleno.clusternode.node.NodeEvent
import space.lorleno.clusternode.ui.theme.ClusterNodeTheme

@RunWith(RobolectricTestRunner::class)
class EcranJournalTest {
    private val compose = createComposeRule()

    /**
     * The compose rule is not declared as a rule of its own; it runs inside the chain that
     * avecHote builds.
     */
    @get:Rule val regle: RuleChain = avecHote(compose)

    @Test fun theJournalShowsTheNodesEventsAsTheyCome() {
        val controller = ApplicationProvider.getApplicationContext<ClusterNodeApp>().controller
        controller.log(NodeEvent.Level.INFO, "Banc d’essai : 2 modèles à mesurer", "llama")
        compose.setContent {
            ClusterNodeTheme {
                val evenements by controller.events.collectAsState()
                EcranJournal(evenements, "", onFermer = {})
            }
        }
        compose.onNodeWithText("Banc d’essai : 2 modèles à mesurer").assertExists()
        // There is no explicit wait. The compose rule waits for the UI to go idle before the next
        // lookup, so the new line must reach the screen through the flow.
        controller.log(NodeEvent.Level.ERROR, "Modèle introuvable : x", "model")
        compose.onNodeWithText("Modèle introuvable : x").assertExists()
    }
}
