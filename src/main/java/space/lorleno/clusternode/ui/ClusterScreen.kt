/*
 * Builds the "Le parc" tab from two feeds: an anonymous public-stats feed and a personal view of
 * the owner's nodes and jobs. ClusterScreen reads each feed's data only when it is Ready. It
 * derives the heatmap's node list, using the real nodes when the personal view has some and
 * otherwise anonymous placeholders built from the public counts, and it keeps the selected node in
 * remembered state. Each section then switches on its feed: a progress bar while Idle or Loading,
 * an EmptyState with its reason and an action when Failed, and figures when Ready. Helpers format
 * timestamps and durations, and map a remote node's staleness, telemetry and eligibility to the
 * visual state used by the heatmap and the node panels.
 */
package space.lorleno.clusternode.ui

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import space.lorleno.clusternode.data.ClusterFeed
import space.lorleno.clusternode.data.PersonalView
import space.lorleno.clusternode.data.PublicStats
import space.lorleno.clusternode.data.RemoteJob
import space.lorleno.clusternode.data.RemoteNode
import space.lorleno.clusternode.protocol.NodeCapability
import space.lorleno.clusternode.ui.theme.ClusterTheme
import space.lorleno.clusternode.ui.theme.ClusterType

/**
 * One formatter shared by every call to heure: day/month and 24-hour time with no year, in the
 * default time zone.
 */
private val heureFormat = SimpleDateFormat("dd/MM HH:mm", Locale.FRANCE)

/**
 * A timestamp of zero or below is treated as absent and shown as a dash, so a job with startedAt 0
 * still gets a placeholder. Otherwise the value is read as epoch milliseconds, because that is
 * what Date(Long) expects.
 */
private fun heure(ts: Long): String = if (ts <= 0) "—" else heureFormat.format(Date(ts))

/** « 2 h », « 47 s » : la durée lisible la plus courte. */
internal fun durationFr(seconds: Long): String {
    // Integer division truncates, so each branch keeps only whole units of the largest unit that
    // fits: 90 → "1 min", 7 199 → "1 h", 59 → "59 s". A negative input falls into the first branch
    // unchanged.
    return when {
        seconds < 60 -> "$seconds s"
        seconds < 3_600 -> "${seconds / 60} min"
        seconds < 86_400 -> "${seconds / 3_600} h"
        else -> "${seconds / 86_400} j"
    }
}

/**
 * L'onglet « Le parc » en trois sections : la visionneuse du parc, puis les
 * chiffres publics du parc, puis le personnel (ses propres nœuds et jobs).
 *
 * Une section qui ne peut pas se charger le dit : elle n'est pas masquée,
 * elle porte son état et sa raison.
 */
@Composable
fun ClusterScreen(
    publicStats: ClusterFeed<PublicStats>,
    personal: ClusterFeed<PersonalView>,
    coordinatorHost: String,
    apiKeySet: Boolean,
    ownerId: String,
    myNodeId: String,
    onRefresh: () -> Unit,
    onOpenSettings: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The safe cast gives null for Idle, Loading and Failed, so everything below treats only a
    // Ready feed as having data.
    val personalView = (personal as? ClusterFeed.Ready)?.value
    val publicView = (publicStats as? ClusterFeed.Ready)?.value

    // Les nœuds de la visionneuse : les vrais nœuds quand on les a (la vue
    // personnelle), sinon des nœuds anonymes d'après les comptes de la vue
    // publique.
    val parcNodes = remember(personalView, publicView) {
        // The branch order decides the source. A personal view with at least one node wins; a
        // Ready personal view with an empty list falls through to the public counts. Example:
        // nodesLive 5 and nodesBusy 2 give anon-0 to anon-4, with the first two at work. A missing
        // count counts as 0, so a null nodesLive yields an empty list, and a busy count above the
        // live count marks every placeholder as at work.
        when {
            personalView != null && personalView.nodes.isNotEmpty() ->
                personalView.nodes.map { it.toParcNode(myNodeId) }

            publicView != null -> {
                val live = publicView.nodesLive ?: 0
                val busy = publicView.nodesBusy ?: 0
                (0 until live).map { i ->
                    ParcNode(
                        id = "anon-$i",
                        name = null,
                        etat = if (i < busy) EtatVisuel.AU_TRAVAIL else EtatVisuel.EN_LIGNE,
                        tokPerSec = null,
                    )
                }
            }

            else -> emptyList()
        }
    }
    // Holds the node chosen in the heatmap, where null means no selection. ParcHome toggles it
    // through onSelect, and the value survives recomposition through remember.
    var parcSelected by remember { mutableStateOf<ParcNode?>(null) }

    // Sections always appear in this order: heatmap, public figures, personal panel. The node and
    // job lists follow only when the personal view is Ready and the list is non-empty.
    LazyColumn(
        modifier = modifier.fillMaxWidth(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // ── Le général : la visionneuse du parc ──
        item {
            // ParcHome receives the unwrapped public view, which it reads for the queue depth, and
            // the raw feed, which it uses to tell loading apart from empty.
            ParcHome(
                publicStats = publicView,
                nodes = parcNodes,
                coordinatorHost = coordinatorHost,
                publicFeed = publicStats,
                selected = parcSelected,
                onSelect = { parcSelected = it },
            )
        }

        // ── Les chiffres : la vue publique ──
        item { ParcChiffres(publicStats, coordinatorHost, onRefresh) }

        // ── Le personnel : ses propres nœuds et jobs ──
        item { PersonalPanel(personal, apiKeySet, ownerId, myNodeId, onOpenSettings) }

        // ── Détail des nœuds ──
        if (personalView?.nodes?.isNotEmpty() == true) {
            // The header is emitted only inside the same non-empty check as the rows, so it never
            // appears above an empty list.
            item { nodesHeader() }
            // The "node-" and "job-" prefixes keep node keys and job keys from colliding in the
            // same LazyColumn. Node ids must still be unique within the list, since LazyColumn
            // rejects duplicate keys.
            items(personalView.nodes.size, key = { "node-${personalView.nodes[it].nodeId}" }) { i ->
                RemoteNodePanel(personalView.nodes[i], isMe = personalView.nodes[i].nodeId == myNodeId)
            }
        }

        // ── Les jobs du propriétaire, 30 au plus ──
        if (personalView?.jobs?.isNotEmpty() == true) {
            // Same pattern as the nodes: the header appears only when there is at least one job.
            item { jobsHeader() }
            // At most the first 30 jobs in the order received are listed. The "Jobs archivés" tile
            // in PersonalPanel still counts them all.
            val shown = personalView.jobs.take(30)
            items(shown.size, key = { "job-${shown[it].jobId}" }) { i -> JobRow(shown[i]) }
        }
    }
}

// ───────────────────── Légende de la visionneuse ───────────────────────────

/**
 * La légende de la visionneuse : le nœud choisi avec son débit mesuré, sinon
 * l'attente du coordinateur, sinon le compte des appareils au travail ou au
 * repos.
 */
@Composable
private fun ParcLegende(
    nodes: List<ParcNode>,
    selected: ParcNode?,
    loading: Boolean,
    coordinatorHost: String,
) {
    // Read once here so every branch below uses the same theme colours.
    val colors = ClusterTheme.colors
    Box(
        modifier = Modifier.fillMaxWidth().padding(top = 4.dp, bottom = 4.dp),
        contentAlignment = Alignment.Center,
    ) {
        // A selection wins even when the list is empty. The loading text appears only when there
        // are no nodes to count; once nodes are known, the counts replace it.
        when {
            // The rate shown is the node's measured capability, not its current telemetry. A node
            // without capability is labelled as never calibrated.
            selected != null -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // Anonymous placeholders carry a null name. Real nodes never reach this fallback,
                // because toParcNode already substitutes the id prefix.
                Text(selected.name ?: "appareil anonyme", style = MaterialTheme.typography.titleMedium)
                Text(
                    selected.tokPerSec?.let { "${frDecimal(it)}\u202ftok/s mesurés" } ?: "jamais calibré",
                    color = colors.texte3,
                    style = ClusterType.meta,
                )
            }

            // While the public feed is Idle or Loading and no node is known yet, this waiting text
            // appears instead of "Le coordinateur attend".
            nodes.isEmpty() && loading -> Text(
                "Lecture du coordinateur…",
                color = colors.texte3,
                style = MaterialTheme.typography.bodySmall,
            )

            nodes.isEmpty() -> Text(
                "Le coordinateur attend",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.titleMedium,
            )

            else -> {
                // Example: 3 nodes with 1 at work give "1 sur 3 au travail". With none at work,
                // one node gives "1 appareil au repos", and the "s" is added only above one.
                val auTravail = nodes.count { it.etat == EtatVisuel.AU_TRAVAIL }
                Text(
                    if (auTravail > 0) {
                        "$auTravail sur ${nodes.size} au travail"
                    } else {
                        "${nodes.size} appareil${if (nodes.size > 1) "s" else ""} au repos"
                    },
                    color = colors.texte3,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

// ───────────────────── Les chiffres du parc ──────────────

/**
 * « Les chiffres du parc » : la vue anonyme du parc — débit, appareils, file
 * d'attente, jobs, paliers et modèles servis.
 */
@Composable
private fun ParcChiffres(
    stats: ClusterFeed<PublicStats>,
    coordinatorHost: String,
    onRefresh: () -> Unit,
) {
    // The refresh button sits in the section header, so it stays available in every feed state,
    // including during loading.
    SectionPapier(
        label = "Le parc",
        complement = { BoutonCreux(texte = "Actualiser", onClick = onRefresh, modifier = Modifier.width(IntrinsicSize.Max)) },
    ) {
        // The when is exhaustive over the feed states. Failed separates notYet, meaning the server
        // has not published the view yet, from any other failure, which shows the feed's message
        // and the configured host.
        when (stats) {
            is ClusterFeed.Idle, is ClusterFeed.Loading -> LinearProgressIndicator(Modifier.fillMaxWidth())

            is ClusterFeed.Failed -> EmptyState(
                title = if (stats.notYet) "Chiffres pas encore publiés" else "Parc illisible d’ici",
                message = if (stats.notYet) {
                    "La vue générale s’écrit en ce moment côté serveur. Ce nœud continue de travailler normalement en attendant."
                } else {
                    "${stats.message} Le coordinateur réglé est « $coordinatorHost ». " +
                        "Ce nœud continue de travailler : cet écran ne sert qu’à regarder."
                },
                action = { ParcRetryButton(onRefresh) },
            )

            is ClusterFeed.Ready -> {
                val s = stats.value
                val observed = s.observedTokPerSec
                val measured = s.measuredTokPerSec

                // Le débit du moment s'il est publié, sinon la capacité
                // mesurée du parc, labellée comme telle.
                val (valeurHero, libelleHero) = when {
                    // The order matters. A positive observed rate wins; an observed zero is shown
                    // as is rather than replaced by capacity; only a null observed rate falls back
                    // to measured capacity; if both are null, the figure itself is null. Example:
                    // observed 0.0 and measured 40 shows 0, not 40.
                    observed != null && observed > 0.0 ->
                        frDecimal(observed) to "produits en ce moment"

                    observed != null ->
                        // Zéro donné par le coordinateur : c'est le vrai
                        // chiffre du moment.
                        frDecimal(observed) to "le parc ne produit rien"

                    measured != null ->
                        frDecimal(measured) to "capacité mesurée · parc au repos"

                    else -> null to "production et capacité non publiées"
                }
                // The work colour is used only for a positive observed rate. An observed zero or
                // the capacity fallback stays in the neutral colour.
                val ceQuiTravaille = observed != null && observed > 0.0
                ChiffreDeLaPage(
                    chiffre = valeurHero,
                    unite = "tok/s",
                    legende = libelleHero,
                    modifier = Modifier.padding(bottom = 16.dp),
                    couleur = if (ceQuiTravaille) {
                        ClusterTheme.colors.auTravail
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    },
                )

                // ── Le parc, en tuiles ─────────────────────────────────
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Only the known parts are joined, and an empty join becomes null through
                    // ifBlank, so no empty detail line appears. Example: 4 eligible with busy
                    // unknown gives "4 dispo".
                    MetricTile(
                        label = "Appareils",
                        value = s.nodesLive?.toString(),
                        modifier = Modifier.weight(1f),
                        detail = listOfNotNull(
                            s.nodesEligible?.let { "$it dispo" },
                            s.nodesBusy?.let { "$it au travail" },
                        ).joinToString(" · ").ifBlank { null },
                    )
                    // The age is converted to seconds by truncating division: 125 000 ms → 125 s →
                    // "2 min". "rien n'attend" appears only when there is no age and the depth is
                    // exactly 0, so a null depth shows no detail.
                    MetricTile(
                        label = "File d’attente",
                        value = s.queueDepth?.toString(),
                        modifier = Modifier.weight(1f),
                        detail = s.oldestWaitingMs?.let { "plus ancien ${durationFr(it / 1000)}" }
                            ?: if (s.queueDepth == 0) "rien n’attend" else null,
                    )
                }
                Row(
                    modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Same join rule as the device tile: failed and requeued counts appear only
                    // when published.
                    MetricTile(
                        label = "Jobs traités",
                        value = s.jobsCompleted?.toString(),
                        modifier = Modifier.weight(1f),
                        detail = listOfNotNull(
                            s.jobsFailed?.let { "$it en échec" },
                            s.jobsRequeued?.let { "$it repris" },
                        ).joinToString(" · ").ifBlank { null },
                    )
                    // Shows measured capacity even when the headline figure above already uses it
                    // as its fallback.
                    MetricTile(
                        label = "Capacité",
                        value = s.measuredTokPerSec?.let { frDecimal(it) },
                        modifier = Modifier.weight(1f),
                        detail = "tok/s cumulés",
                    )
                }

                // ── Le parc par palier ───────
                if (s.byTier.isNotEmpty()) {
                    // This block is skipped when byTier is empty, so no orphan "Par palier" label
                    // appears.
                    Column(Modifier.padding(top = 16.dp), horizontalAlignment = Alignment.Start) {
                        Etiquette("Par palier")
                        // Tiers are sorted by their string key, not by count. The "non_calibre"
                        // key gets its own label, and every other key goes through
                        // NodeCapability.tierLabel.
                        s.byTier.entries.sortedBy { it.key }.forEach { (tier, n) ->
                            val label = if (tier == "non_calibre") "non calibrés" else NodeCapability.tierLabel(tier)
                            LigneFait(libelle = label, valeur = n.toString())
                        }
                    }
                }

                // ── Les modèles servis ───
                if (s.models.isNotEmpty()) {
                    // As with the tiers, this block is skipped when there are no models, so no
                    // empty label appears.
                    Column(Modifier.padding(top = 16.dp), horizontalAlignment = Alignment.Start) {
                        Etiquette("Modèles servis")
                        // Model names are listed as received, one line each, with no sorting or
                        // deduplication.
                        s.models.forEach { m ->
                            Text(
                                text = m,
                                color = MaterialTheme.colorScheme.onSurface,
                                style = ClusterType.meta,
                                modifier = Modifier.padding(top = 3.dp),
                            )
                        }
                    }
                }

                // ── La lecture et l'anonymat affiché ──────────
                Row(
                    modifier = Modifier.fillMaxWidth().padding(top = 14.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // fetchedAt comes from the Ready feed, so this is the time of the last
                    // successful read. heure shows a dash if it is 0.
                    Text("lu à ${heure(stats.fetchedAt)}", color = ClusterTheme.colors.texte3, style = ClusterType.meta)
                    Hint("Vue anonyme par conception : ni nom d’appareil ni propriétaire n’y figurent. Lue sur $coordinatorHost.")
                }
            }
        }
    }
}

// ───────────────────────── Mes appareils ──────────────────────────────

/**
 * « Mes appareils » : la vue personnelle du propriétaire — débit, appareils,
 * jobs archivés.
 *
 * Sans clé d'API, la section le dit et renvoie aux réglages.
 */
@Composable
private fun PersonalPanel(
    feed: ClusterFeed<PersonalView>,
    apiKeySet: Boolean,
    ownerId: String,
    myNodeId: String,
    onOpenSettings: () -> Unit,
) {
    // Unlike "Le parc", this section has no refresh button in its header; the only action it
    // offers is opening the settings.
    SectionPapier(
        label = "Mes appareils",
    ) {
        // Same state switch as ParcChiffres, with a missing API key checked before anything else.
        when (feed) {
            is ClusterFeed.Idle, is ClusterFeed.Loading -> LinearProgressIndicator(Modifier.fillMaxWidth())

            is ClusterFeed.Failed -> EmptyState(
                title = when {
                    // A missing key overrides both the title and the message, whatever the failure
                    // reason, because no personal view can load without it.
                    !apiKeySet -> "Il manque une clé d’API"
                    feed.notYet -> "Vue pas encore servie"
                    else -> "Vue indisponible"
                },
                message = when {
                    // The notYet case changes only the title; its message is still the feed's own.
                    // The action below always opens the settings.
                    !apiKeySet ->
                        "La vue personnelle demande une clé d’API — celle d’une personne, distincte de la clé de ce nœud (protocole §13). Elle se colle dans les réglages."

                    else -> feed.message
                },
                action = {
                    OpenSettingsButton(onOpenSettings)
                },
            )

            is ClusterFeed.Ready -> {
                val s = feed.value
                // A Ready view with no nodes gets its own empty state. Its message depends on
                // whether an owner is set on this node.
                if (s.nodes.isEmpty()) {
                    EmptyState(
                        title = "Aucun appareil à ce nom",
                        message = if (ownerId.isBlank()) {
                            "Aucun propriétaire n’est réglé sur ce nœud. Renseigner le même propriétaire sur chaque appareil les rassemble ici, et permet de garder des requêtes privées sur ses propres machines."
                        } else {
                            "Le coordinateur ne connaît aucun appareil déclaré au propriétaire « $ownerId ». Le nom doit être écrit à l’identique sur chaque appareil."
                        },
                        action = {
                            OwnerSettingsButton(onOpenSettings)
                        },
                    )
                } else {
                    // ── Sommaire : le parc perso en tuiles ──────────────
                    val vivants = s.nodes.count { !it.stale }
                    // Sums the current telemetry rate of every node, stale ones included. A node
                    // without telemetry adds 0, so rates of 3.5 and null total 3.5, and an
                    // all-null list shows 0 with the "at rest" caption.
                    val debitPerso = s.nodes.sumOf { it.telemetry?.tokensPerSec ?: 0.0 }
                    ChiffreDeLaPage(
                        chiffre = frDecimal(debitPerso),
                        unite = "tok/s",
                        legende = if (debitPerso > 0) "produits par mes appareils" else "mes appareils au repos",
                        modifier = Modifier.padding(bottom = 16.dp),
                    )
                    // The device tile counts every node, stale ones included, while its detail
                    // counts only the non-stale ones computed above.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(16.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Example: 3 nodes with one stale show 3 with "2 en ligne".
                        MetricTile(
                            label = "Appareils",
                            value = s.nodes.size.toString(),
                            modifier = Modifier.weight(1f),
                            detail = "$vivants en ligne",
                        )
                        // Counts every job in the view, while the list at the bottom stops at 30.
                        MetricTile(
                            label = "Jobs archivés",
                            value = s.jobs.size.toString(),
                            modifier = Modifier.weight(1f),
                        )
                    }

                    // Aucun propriétaire réglé sur ce nœud : la liste seule
                    // ne sépare pas « mon » parc du reste.
                    if (s.unfiltered) {
                        // Shown only when the view reports it is unfiltered, so the user knows the
                        // nodes listed may not all be theirs.
                        AlertPanel(
                            etat = EtatVisuel.ENDORMI,
                            title = "Liste non filtrée",
                            detail = "Aucun propriétaire réglé : tout ce que la clé donne à voir.",
                        )
                    }

                    // Ce nœud-ci n'est pas dans le lot : on le dit.
                    if (s.nodes.none { it.nodeId == myNodeId }) {
                        // Compares against this node's own id. A blank or unknown myNodeId
                        // therefore always shows this line.
                        Text(
                            "Ce téléphone n’est pas encore enregistré sous ce propriétaire.",
                            color = ClusterTheme.colors.texte3,
                            style = ClusterType.meta,
                            modifier = Modifier.padding(top = 10.dp),
                        )
                    }
                }
            }
        }
    }
}

/**
 * L'état visuel d'un nœud distant : endormi s'il est périmé, sinon erreur ou
 * au travail d'après sa télémétrie, sinon en ligne s'il est éligible, en
 * retrait sinon.
 */
internal fun RemoteNode.etatVisuel(): EtatVisuel = when {
    // The first match wins. Staleness outranks any telemetry, error outranks busy, and the state
    // strings must match exactly. Eligibility is checked only when the node is neither in error
    // nor at work. Example: a stale node whose last telemetry says "busy" shows as asleep.
    stale -> EtatVisuel.ENDORMI
    telemetry?.state == "error" -> EtatVisuel.ERREUR
    telemetry?.state == "busy" -> EtatVisuel.AU_TRAVAIL
    eligible -> EtatVisuel.EN_LIGNE
    else -> EtatVisuel.RETRAIT
}

/**
 * Without a name, the first 8 characters of the nodeId label the node, matching RemoteNodePanel.
 * The rate is the measured capability, and the model is the one currently loaded according to
 * telemetry.
 */
private fun RemoteNode.toParcNode(myNodeId: String) = ParcNode(
    id = nodeId,
    name = name ?: nodeId.take(8),
    etat = etatVisuel(),
    tokPerSec = capability?.tokPerSec,
    model = telemetry?.loadedModel,
    isMe = nodeId == myNodeId,
)

/** Un nœud du parc perso : son nom, pas son nodeId ; en clair : état, palier,
 *  batterie, température, débit mesuré, modèle chargé. */
@Composable
private fun RemoteNodePanel(
    node: RemoteNode,
    isMe: Boolean,
) {
    // The telemetry may be null. In that case every tile below that reads it gets a null value,
    // with no progress bar and no detail.
    val d = node.telemetry
    val state = node.etatVisuel()
    // The when covers every EtatVisuel value with no else branch, so adding a state requires a
    // label here. For a withdrawn node, detail is preferred over reason, and with neither the
    // label is just "en retrait".
    val etatLabel = when (state) {
        EtatVisuel.ENDORMI -> "endormi"
        EtatVisuel.AU_TRAVAIL -> "au travail"
        EtatVisuel.ERREUR -> "erreur"
        EtatVisuel.EN_LIGNE -> "en ligne"
        EtatVisuel.RETRAIT -> "en retrait" +
            (node.detail?.let { " — $it" } ?: node.reason?.let { " — $it" }.orEmpty())
    }

    Panel {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                // Le nom d'abord ; l'id tronqué seulement à défaut de nom.
                Text(
                    text = (node.name ?: node.nodeId.take(8)) + (if (isMe) " · ce téléphone" else ""),
                    style = MaterialTheme.typography.titleMedium,
                )
                // Missing parts are dropped before joining, so a node with no platform, version or
                // tier gets an empty line.
                Text(
                    text = listOfNotNull(
                        node.platform,
                        node.appVersion?.let { "v$it" },
                        node.tier?.let { NodeCapability.tierLabel(it) },
                    ).joinToString(" · "),
                    color = ClusterTheme.colors.texte3,
                    style = ClusterType.meta,
                )
            }
            // The badge takes the same state and label as computed above, so its colour and text
            // always agree.
            StatusBadge(state, etatLabel)
        }

        // Batterie et température, colorées selon leurs seuils.
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The bar is the percentage divided by 100, so 45 % draws 0.45. The colour comes from
            // gaugeColorFor, fed the percentage as a Double.
            MetricTile(
                label = "Batterie",
                value = d?.batteryPct?.let { "$it %" },
                modifier = Modifier.weight(1f),
                detail = if (d?.charging == true) "en charge" else null,
                progress = d?.batteryPct?.let { it / 100f },
                progressColor = d?.batteryPct?.let { gaugeColorFor(it.toDouble(), 30.0, 15.0, false) },
            )
            // The bar divides the temperature by 50, so 37.5 °C draws 0.75. gaugeColorFor receives
            // the raw Celsius value.
            MetricTile(
                label = "Température",
                value = d?.batteryTempC?.let { "${frDecimal(it)}\u202f°C" },
                modifier = Modifier.weight(1f),
                progress = d?.batteryTempC?.let { (it / 50.0).toFloat() },
                progressColor = d?.batteryTempC?.let { gaugeColorFor(it, 42.0, 46.0, true) },
            )
        }

        // Le débit mesuré et le modèle chargé.
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Shows the rate the node measured during calibration and the model it was measured
            // with. This can differ from the model loaded now, shown in the next tile.
            MetricTile(
                label = "Débit mesuré",
                value = node.capability?.let { "${frDecimal(it.tokPerSec)}\u202ftok/s" },
                modifier = Modifier.weight(1f),
                detail = node.capability?.model,
            )
            // Reads the current model from telemetry, so it stays empty when the node sends no
            // telemetry.
            MetricTile(
                label = "Modèle chargé",
                value = d?.loadedModel,
                modifier = Modifier.weight(1f),
            )
        }

        // The age is converted from milliseconds to seconds by truncating division: 3 700 000 ms →
        // 3 700 s → "1 h". The line is omitted when the age is unknown.
        node.lastSeenAgoMs?.let { ago ->
            Text(
                "vu il y a ${durationFr(ago / 1000)}",
                color = ClusterTheme.colors.texte3,
                style = ClusterType.meta,
                modifier = Modifier.padding(top = 10.dp),
            )
        }
    }
}

/** Un job du propriétaire : modèle, débit, puis heure, tokens, durée et
 *  erreur ou raison de fin. */
@Composable
private fun JobRow(job: RemoteJob) {
    // Theme colours read once for both the rate and the meta line.
    val color = ClusterTheme.colors
    // A tighter padding than the default keeps each job row more compact than a node panel.
    Panel(padding = 14.dp) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Sans modèle connu, un tiret plutôt qu'un « null ».
            Text(job.model ?: "—", style = MaterialTheme.typography.titleSmall)
            // The rate's colour depends only on whether an error is present, even when the rate
            // itself is unknown and shown as a dash.
            Text(
                job.tokensPerSec?.let { "${frDecimal(it)}\u202ftok/s" } ?: "—",
                color = if (job.error == null) color.enLigne else color.erreur,
                style = ClusterType.meta,
            )
        }
        // The start time is always present, because heure never returns null. Tokens and duration
        // appear only when known, and the duration is truncated to whole seconds: 2 500 ms → "2
        // s". An error, when present, replaces the finish reason.
        Text(
            listOfNotNull(
                heure(job.startedAt),
                job.completionTokens?.let { "$it tokens" },
                job.totalMs?.let { "${it / 1000} s" },
                job.error ?: job.finishReason,
            ).joinToString(" · "),
            color = color.texte3,
            style = ClusterType.meta,
            modifier = Modifier.padding(top = 4.dp),
        )
    }
}

// Bouton de relance des chiffres publics du parc.
@Composable
private fun ParcRetryButton(onRefresh: () -> Unit) {
    // Calls the same refresh callback as the section header's "Actualiser" button.
    BoutonCreux("Réessayer", onRefresh)
}

/**
 * Used by the failure state of "Mes appareils"; opens the settings through the given callback.
 */
@Composable
private fun OpenSettingsButton(onOpenSettings: () -> Unit) {
    BoutonCreux("Ouvrir les réglages", onOpenSettings)
}

/**
 * Used when the personal view has no nodes. Only the label differs, and it runs the same callback
 * as OpenSettingsButton.
 */
@Composable
private fun OwnerSettingsButton(onOpenSettings: () -> Unit) {
    BoutonCreux("Régler le propriétaire", onOpenSettings)
}

/** Le parc : heatmap et légende dans un même panneau. */
@Composable
private fun ParcHome(
    publicStats: PublicStats?,
    nodes: List<ParcNode>,
    coordinatorHost: String,
    publicFeed: ClusterFeed<PublicStats>,
    selected: ParcNode?,
    onSelect: (ParcNode?) -> Unit,
) {
    // The heatmap and the legend share one panel, so the legend always describes the node list
    // drawn above it.
    Panel(top = 10.dp) {
        // Profondeur de file pour le heatmap du parc.
        val queueDepth = publicStats?.queueDepth
        // The id is captured at composition, so the toggle compares against the selection shown at
        // that moment.
        val selectedId = selected?.id
        // Clicking the node that is already selected sends null, which clears the selection. Any
        // other node replaces it, and a null from the heatmap also clears it.
        ParcGraphique(nodes, coordinatorHost, queueDepth = queueDepth, onSelect = { node ->
            onSelect(if (node?.id == selectedId) null else node) // re-clic → désélection
        }, selectedId = selectedId)
        // Idle counts as loading too, so the legend shows "Lecture du coordinateur…" before the
        // first fetch rather than "Le coordinateur attend".
        val loading = publicFeed is ClusterFeed.Loading || publicFeed is ClusterFeed.Idle
        ParcLegende(nodes, selected, loading, coordinatorHost)
    }
}

/** L'en-tête de la liste des nœuds. */
@Composable
private fun nodesHeader() = Etiquette("Mes nœuds", Modifier.padding(top = 12.dp))

/** L'en-tête de la liste des jobs. */
@Composable
private fun jobsHeader() = Etiquette("Mes jobs", Modifier.padding(top = 12.dp))
