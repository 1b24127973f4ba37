package space.lorleno.clusternode.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import space.lorleno.clusternode.data.ClusterFeed
import space.lorleno.clusternode.data.PersonalView
import space.lorleno.clusternode.data.PublicStats

// Contenu de la liste du tableau de bord : panneau du parc, chiffres publics, panneau
// personnel, puis les nœuds et les jobs de l'utilisateur.
internal fun addClusterItems(
    view: PersonalView?,
    stats: PublicStats?,
    parc: List<ParcNode>,
    coordinatorHost: String,
    publicStats: ClusterFeed<PublicStats>,
    selectedNode: MutableState<ParcNode?>,
    onRefresh: () -> Unit,
    personal: ClusterFeed<PersonalView>,
    apiKeySet: Boolean,
    ownerId: String,
    myNodeId: String,
    onOpenSettings: () -> Unit,
    scope: LazyListScope,
) {
    // Parc : heatmap et légende dans un même panneau.
    scope.item(key = "panel-parc", contentType = "panel") {
        Panel(top = 10.dp) {
            // Profondeur de file pour le heatmap du parc.
            val queueDepth = stats?.queueDepth
            val selectedId = selectedNode.value?.id
            // Selection is matched by id, so a node rebuilt on refresh with the same id stays
            // selected.
            ParcGraphique(parc, coordinatorHost, queueDepth = queueDepth, onSelect = { node ->
                selectedNode.value = if (node?.id == selectedNode.value?.id) null else node // re-clic → désélection
            }, selectedId = selectedId)
            // Idle counts as loading too, so the legend shows the loading state before the first
            // fetch starts.
            val loading = publicStats is ClusterFeed.Loading || publicStats is ClusterFeed.Idle
            ParcLegende(parc, selectedNode.value, loading, coordinatorHost)
        }
    }
    // Fixed item keys must stay distinct, because the lazy list rejects duplicate keys.
    scope.item(key = "parc-stats") { ParcChiffres(publicStats, coordinatorHost, onRefresh) }

    scope.item(key = "personal", contentType = "personal") {
        PersonalPanel(personal, apiKeySet, ownerId, myNodeId, onOpenSettings)
    }

    // Nœuds puis jobs, virtualisés ligne par ligne.
    if (view != null) {
        // No keys are passed, so rows are tracked by position and any per-row state follows the
        // index rather than the node.
        scope.items(view.nodes) { node ->
            RemoteNodePanel(node, isSelf = node.nodeId == myNodeId)
        }
        scope.items(view.jobs) { job ->
            JobRow(job)
        }
    }
}
