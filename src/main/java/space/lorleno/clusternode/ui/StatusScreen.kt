/*
 * Builds the node's default status screen as one vertically scrolling Compose column: the
 * contribution header, the status band driven by `NodeReadiness`, device facts, alert panels, the
 * calibration and profile panels, then the raw state report split into folds. Data flows one way.
 * The caller passes UI state, settings, report, contribution and readiness, and the screen only
 * reads them and returns user gestures through the callbacks. A null `report` drops the
 * device-facts section and swaps the folds for a waiting placeholder. The formatting helpers at
 * the end are shared by every section, and the two `SimpleDateFormat` instances are file-level
 * values reused on each recomposition.
 */
package space.lorleno.clusternode.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import space.lorleno.clusternode.data.NodeContribution
import space.lorleno.clusternode.data.NodeSettings
import space.lorleno.clusternode.nats.LinkState
import space.lorleno.clusternode.node.NodeReadiness
import space.lorleno.clusternode.node.NodeUiState
import space.lorleno.clusternode.node.ReadinessStep
import space.lorleno.clusternode.protocol.NodeCapability
import space.lorleno.clusternode.protocol.NodeState
import space.lorleno.clusternode.protocol.NodeStateReport
import space.lorleno.clusternode.protocol.PopReason
import space.lorleno.clusternode.ui.theme.ClusterTheme
import space.lorleno.clusternode.ui.theme.ClusterType

/**
 * État du nœud — l'écran par défaut.
 *
 * Ce que l'appareil a donné, son état du moment, puis les relevés bruts. Tout l'écran défile.
 */
@Composable
fun ContributionScreen(
    ui: NodeUiState,
    settings: NodeSettings?,
    report: NodeStateReport?,
    contribution: NodeContribution?,
    readiness: NodeReadiness,
    onTogglePause: () -> Unit,
    onRecalibrate: () -> Unit,
    onProfile: () -> Unit,
    onFullThermal: () -> Unit,
    onPrimaryAction: (NodeReadiness.ActionTarget) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The scroll state sits on the outer column, so the chapters, panels and folds all scroll
    // together. A spacing of zero lets each chapter control its own vertical padding.
    Column(modifier.fillMaxWidth().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(0.dp)) {
        // --- Chapitre 01 : ce que cet appareil a donné ---
        EnTeteContribution(contribution, ui.capability?.tokPerSec)

        // --- Chapitre 02 : la lampe et la seule chose à faire maintenant ---
        BandeEtat(ui, readiness, onPrimaryAction)

        // --- Chapitre 03 : le filet, sous des colonnes ---
        report?.let { FaitsAppareil(it, ui) }

        // The alerts and diagnostics get their own inner column with 20 dp side padding and 12 dp
        // gaps, separate from the full-width chapters above.
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Prêt mais inactif : la raison de l'abstention, sinon celle du dernier retrait.
            if (ui.state != NodeState.BUSY && readiness.isGreen) {
                // A self-veto takes precedence over the last pop reason. If the node is ready and
                // idle, has a veto and also has a `lastPopReason`, only the "abstains" panel
                // appears.
                ui.selfVeto?.let { AlertPanel(EtatVisuel.ENDORMI, "Le nœud s’abstient", it) }
                // This block is reached only when the node is not busy and readiness is green, so
                // a pop reason is never shown while a job runs or while setup is incomplete.
                if (ui.selfVeto == null && ui.lastPopReason != null) {
                    AlertPanel(EtatVisuel.RETRAIT, "Rien à faire", PopReason.humanReadable(ui.lastPopReason))
                }
            }
            // The error and crash panels ignore readiness and busy state, so they can appear
            // alongside the veto panel.
            ui.lastError?.let { AlertPanel(EtatVisuel.ERREUR, "Erreur", it) }
            // The crash time goes through `dateTime`, so a crash with a timestamp of 0 or less
            // shows "—" in its title.
            report?.runtime?.lastCrash?.let { AlertPanel(EtatVisuel.ERREUR, "Plantage · ${dateTime(it.ts)}", it.message) }

            // Diagnostics
            CapabilityPanel(ui, onRecalibrate)
            // Calibration and profiling are rendered whatever the report state is, because they
            // read only `ui`.
            ProfilePanel(ui, onProfile, onFullThermal)

            // Only the last 400 characters are shown. For example, a 1,000-character generation
            // displays characters 600 to 999, so the panel keeps a bounded height while text
            // streams in.
            if (ui.currentGeneration.isNotEmpty()) {
                SectionPapier("Sortie en cours") {
                    Text(ui.currentGeneration.takeLast(400), color = MaterialTheme.colorScheme.onSurfaceVariant, style = ClusterType.meta)
                }
            }
            // Folds — un par famille du rapport d'état.
            report?.let { StateFolds(it, ui, settings) }
                ?: Panel { Text("En attente du premier état publié…", color = MaterialTheme.colorScheme.onSurfaceVariant, style = ClusterType.corps) }

            // The label depends only on `PAUSED`. The screen never changes state itself; it calls
            // `onTogglePause` and waits for a new `ui` to switch the label.
            BoutonCreux(
                if (ui.state == NodeState.PAUSED) "Reprendre" else "Mettre en pause",
                onTogglePause,
                Modifier.fillMaxWidth().padding(top = 4.dp, bottom = 24.dp),
            )
        }
    }
}

// ---------- le bloc « Ce téléphone » ----------

/** Tokens produits, travail cumulé et débit mesuré sur cet appareil. */
@Composable
private fun EnTeteContribution(contribution: NodeContribution?, tokPerSec: Double?) {
    // This is the chapter 01 header. When `contribution` is null, every value passed down is null
    // and the caption falls back to the "no work received" text.
    val colors = ClusterTheme.colors
    // `hasAny` is false both for a missing contribution and for one whose own `hasAny` is false,
    // and it drives both the caption and the tint.
    val hasAny = contribution != null && contribution.hasAny
    Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(top = 22.dp, bottom = 30.dp)) {
        Chapitre("01", "Ce que cet appareil a donné") { }
        // `tokens` stays null without a contribution, and the header is then left to
        // `ChiffreDeLaPage` to render.
        val tokens = contribution?.let { grouped(it.tokens) }
        // The "since" date is appended only when `since` is positive. With `since = 0`, the
        // caption is just "générés pour le parc".
        val caption = if (hasAny) {
            "générés pour le parc" + (contribution?.since?.takeIf { it > 0L }?.let { " depuis le ${jour(it)}" } ?: "")
        } else {
            "aucun travail reçu pour l’instant"
        }
        val teinte = if (hasAny) colors.auTravail else MaterialTheme.colorScheme.onBackground
        ChiffreDeLaPage(tokens, "tokens", caption, Modifier.padding(top = 26.dp), teinte)
        Filet(Modifier.padding(top = 28.dp))
        Row(Modifier.fillMaxWidth().padding(top = 18.dp), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            Fait("Requêtes", contribution?.jobs?.toString(), detail = "servies")
            // `workMs / 1000` is integer division. For example, 59,999 ms becomes 59 s and shows
            // "59 s", while anything under 1,000 ms becomes 0 and shows "—".
            Fait("Travail", contribution?.let { durationLabel(it.workMs / 1000) }, detail = "cumulé")
            // A missing throughput or one of 0 or less passes null, so an unmeasured device never
            // shows "0 tok/s".
            Fait("Débit", tokPerSec?.takeIf { it > 0.0 }?.let { "${frDecimal(it)} tok/s" }, detail = "mesuré ici")
        }
    }
}

/** Entier groupé à la française (`12 345`). */
private fun grouped(value: Long): String = NumberFormat.getIntegerInstance(Locale.FRANCE).format(value)

/**
 * This format is shared by every call to `jour` and formats in the device's default time zone as
 * day/month/year.
 */
private val jourFormat = SimpleDateFormat("dd/MM/yyyy", Locale.FRANCE)

/**
 * `ts` is epoch milliseconds; `contribution.since` is passed here only when it is positive.
 */
private fun jour(ts: Long): String = jourFormat.format(Date(ts))

// ---------- Chapitre 02 : la lampe et la seule chose à faire maintenant ----------

/**
 * Le bandeau d'état : la phase du nœud, puis soit le débit, soit le geste attendu.
 */
@Composable
private fun BandeEtat(ui: NodeUiState, readiness: NodeReadiness, onPrimaryAction: (NodeReadiness.ActionTarget) -> Unit) {
    // Busy is tested once and reused for the badge pulse, the hint and the throughput tint.
    val atWork = ui.state == NodeState.BUSY
    // The first matching branch wins. For example, BUSY with non-green readiness shows "au
    // travail", because the busy branch comes before the generic "à configurer" one.
    val (visuel, phase) = when {
        // ERROR state and an unavailable engine both outrank every other condition, including an
        // active job.
        ui.state == NodeState.ERROR || readiness.step == ReadinessStep.MOTEUR_INDISPONIBLE -> EtatVisuel.ERREUR to "erreur"
        // LOADING counts as "chargement" only when readiness is green or the step is "model not
        // loaded"; otherwise LOADING falls through to the later branches.
        ui.state == NodeState.LOADING && (readiness.isGreen || readiness.step == ReadinessStep.MODELE_NON_CHARGE) -> EtatVisuel.ENDORMI to "chargement"
        atWork -> EtatVisuel.AU_TRAVAIL to "au travail"
        // The pause step is checked before the generic non-green case so that a paused node reads
        // "en pause" and not "à configurer".
        readiness.step == ReadinessStep.EN_PAUSE -> EtatVisuel.RETRAIT to "en pause"
        !readiness.isGreen -> EtatVisuel.RETRAIT to "à configurer"
        else -> EtatVisuel.EN_LIGNE to "en ligne"
    }
    // Un geste est attendu quand le nœud n'est pas prêt et qu'une action est proposée.
    val needsAction = !readiness.isGreen && readiness.actionLabel != null

    // `needsAction` is passed to `Bande` and also enlarges the badge, so both the band and the
    // badge change when a gesture is expected.
    Bande(needsAction) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            StatusBadge(visuel, phase, pulse = atWork, large = needsAction)
            Spacer(Modifier.weight(1f))
            // The readiness explanation is hidden while busy, because a working node should not
            // show setup hints.
            if (!readiness.isGreen && !atWork) {
                Hint(readiness.explanation)
            }
        }
        val lastTokensPerSec = ui.lastTokensPerSec
        // The setup branch also requires that no positive throughput has been measured. Once a
        // rate above 0 exists, the figure is shown even when readiness is not green. Zero, a
        // negative value or NaN all count as "none" here.
        if (!readiness.isGreen && !atWork && !(lastTokensPerSec > 0.0)) {
            TitreBande(readiness.title, Modifier.padding(top = 16.dp))
            // The button appears only when there is a label, and tapping it does nothing if
            // `actionTarget` is null.
            readiness.actionLabel?.let { label ->
                Bouton(label, { readiness.actionTarget?.let(onPrimaryAction) }, Modifier.padding(top = 22.dp))
            }
        } else {
            val tokSec = if (lastTokensPerSec > 0.0) frDecimal(lastTokensPerSec) else null
            // The hint follows a priority order: a current job, then a measured rate, then the
            // idle text. A running job with no rate yet shows "job en cours" above an empty
            // figure.
            val hint = when {
                ui.currentJobId != null -> "job en cours"
                lastTokensPerSec > 0.0 -> "dernier débit mesuré ici"
                else -> "prêt, aucun travail reçu"
            }
            // Le débit prend la teinte du travail quand le nœud travaille.
            val debit = if (atWork) ClusterTheme.colors.auTravail else MaterialTheme.colorScheme.onBackground
            ChiffreDeLaPage(tokSec, "tok/s", hint, Modifier.padding(top = 18.dp), debit)
            // The loaded model name appears under the figure only in this branch, not in the setup
            // branch.
            ui.loadedModel?.let { Text(it, Modifier.padding(top = 10.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = ClusterType.meta) }
        }
    }
}

// ---------- Chapitre 03 : le filet, sous des colonnes ----------

/**
 * L'état de l'appareil, sur le filet — donc sous des colonnes, pas dans des boîtes.
 *
 * Deux valeurs chiffrées côte à côte : la batterie et la température.
 */
@Composable
private fun FaitsAppareil(report: NodeStateReport, ui: NodeUiState) {
    // This section is rendered only when a report exists, and it mixes report values with the live
    // `ui.snapshot`.
    Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(bottom = 26.dp)) {
        SectionPapier("L’état de l’appareil") {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
                // The gauge fraction is the percentage over 100; for example, 42 % gives 0.42.
                // `gaugeColorFor` receives thresholds of 30 and 15 for the battery.
                MetricTile(
                    "Batterie",
                    value = "${report.power.batteryPct} %",
                    detail = "en charge".takeIf { report.power.charging },
                    progress = report.power.batteryPct / 100f,
                    progressColor = gaugeColorFor(report.power.batteryPct.toDouble(), 30.0, 15.0, isTemperature = false),
                    modifier = Modifier.weight(1f),
                )
                // `batteryTempC` may be null. The value, progress and colour below are then all
                // null together.
                val temp = report.power.batteryTempC
                MetricTile(
                    "Température",
                    value = temp?.let { "${frDecimal(it)} °C" },
                    detail = "batterie",
                    progress = temp?.let { (it / 50.0).toFloat() },
                    progressColor = temp?.let { gaugeColorFor(it, 42.0, 46.0, isTemperature = true) },
                    modifier = Modifier.weight(1f),
                )
            }

            Filet(Modifier.padding(top = 22.dp))
            Row(Modifier.fillMaxWidth().padding(top = 18.dp), horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
                // Free RAM comes from the live snapshot and total RAM from the report, so the two
                // can come from different moments. A null snapshot leaves the value empty.
                Fait("Mémoire libre", ui.snapshot?.let { "${it.ramFreeMb} Mo" }, detail = "sur ${report.device.ramTotalMb} Mo")
                // The failure detail appears only when at least one job has failed.
                Fait("Jobs servis", report.jobs.completed.toString(), detail = "${report.jobs.failed} en échec".takeIf { report.jobs.failed > 0 })
            }
        }
    }
}

/**
 * La capacité mesurée par calibration, avec de quoi la lancer ou la refaire.
 */
@Composable
private fun CapabilityPanel(ui: NodeUiState, onRecalibrate: () -> Unit) {
    SectionPapier(
        "Capacité mesurée",
        complement = {
            if (ui.loadedModel != null && !ui.calibrating) {
                // The measure or redo button is offered only with a model loaded and no
                // calibration running. Its label depends on whether a capability already exists.
                BoutonCreux(if (ui.capability == null) "Mesurer" else "Refaire", onRecalibrate, Modifier.width(IntrinsicSize.Max))
            }
        },
    ) {
        val cap = ui.capability
        // Calibrating is checked first, so an older capability is hidden while a new measurement
        // runs.
        when {
            ui.calibrating -> Text("Génération de mesure en cours…", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)

            // The empty-state text explains the next step: measuring if a model is loaded,
            // otherwise that calibration will start on its own once one is loaded.
            cap == null -> EmptyState(
                "Pas encore mesuré",
                message = if (ui.loadedModel != null) {
                    "Une génération courte suffit à savoir ce que ce téléphone produit vraiment, plutôt que ce que sa fiche technique promet."
                } else {
                    "La calibration fait tourner une vraie génération : il lui faut un modèle chargé. Elle se déclenche seule dès que ce sera le cas."
                },
            )

            else -> {
                ChiffreDeLaPage(frDecimal(cap.tokPerSec), "tok/s", legende = NodeCapability.tierLabel(cap.tier), modifier = Modifier.padding(bottom = 12.dp))
                LigneFait("Modèle", cap.model)
                // `String.format` uses the default locale here, so the decimal separator follows
                // the device, unlike the `frDecimal` figure above.
                LigneFait("Lecture du prompt", "%.1f tok/s".format(cap.promptTokPerSec))
                LigneFait("Chargement", "${cap.loadMs}\u202fms")
                LigneFait("Backend", cap.backend)
                LigneFait("Mesuré le", dateTime(cap.measuredAt))
            }
        }
    }
}

/**
 * Le profil mesuré de l'appareil : ses six mesures, la mesure en cours, ou de quoi la lancer
 * ([onProfile]) et la pousser sur toute la durée de chauffe ([onFullThermal]).
 */
@Composable
private fun ProfilePanel(ui: NodeUiState, onProfile: () -> Unit, onFullThermal: () -> Unit) {
    SectionPapier("Profil de l’appareil") {
        val profile = ui.deviceProfile
        when {
            // While profiling, only the current step label is shown, and both buttons below are
            // hidden.
            ui.profiling -> EnCours(stepLabel(ui.profilingStep))
            profile == null -> EmptyState("Pas encore mesuré")
            else -> ProfileFacts(profile)
        }
        // Once profiling stops, both buttons return. The full thermal run is offered even when no
        // profile exists yet.
        if (!ui.profiling) {
            BoutonCreux(if (profile == null) "Mesurer" else "Refaire", onProfile, Modifier.padding(top = 12.dp))
            BoutonCreux("Tenue à la chaleur, complète", onFullThermal, Modifier.padding(top = 8.dp))
        }
    }
}

/** Les valeurs brutes, familles du JSON, chacune repliée sur son état. */
@Composable
private fun StateFolds(r: NodeStateReport, ui: NodeUiState, settings: NodeSettings?) {
    // The fold summary is the link state in words, and the rows below mix `ui` fields with report
    // fields.
    Foldable("Connexion", summary = linkLabel(ui.linkState)) {
        LigneFait("Enregistré", oui(ui.registered))
        // A blank host shows "—" instead of an empty row.
        LigneFait("Hôte", r.settings.natsHost.takeIf { it.isNotBlank() } ?: "—")
        LigneFait("Clé", if (r.settings.tokenSet) "définie" else "absente")
        // The timestamp is null before any connection, which shows "—".
        LigneFait("Depuis", r.runtime.connectedSince?.let { dateTime(it) } ?: "—")
        LigneFait("Reconnexions", r.runtime.natsReconnects.toString())
    }
    // The summary falls back to "aucun modèle". The four detail rows exist only when a model is
    // loaded.
    Foldable("Inférence", summary = r.models.loaded?.id ?: "aucun modèle") {
        r.models.loaded?.let {
            LigneFait("Backend", it.backend)
            LigneFait("Contexte", "${it.ctxSize} tokens")
            LigneFait("Chargé en", "${it.loadMs}\u202fms")
            LigneFait("Mémoire", "${it.ramUsedMb}\u202fMo")
        }
        // The rate is read from `ui`, not from the report, and only values above 0 are printed.
        LigneFait("Dernier débit", "%.1f tok/s".format(ui.lastTokensPerSec).takeIf { ui.lastTokensPerSec > 0 } ?: "—")
    }
    Foldable("Jobs", summary = "${r.jobs.completed} servis") {
        LigneFait("Terminés", r.jobs.completed.toString())
        LigneFait("En échec", r.jobs.failed.toString())
        LigneFait("Remis en file", r.jobs.requeued.toString())
        LigneFait("En cours", r.jobs.current?.jobId ?: "—")
        // The token count shows only while a job is current.
        r.jobs.current?.let { LigneFait("Tokens produits", it.tokensSoFar.toString()) }
        r.jobs.last?.let {
            LigneFait("Dernier job", it.jobId)
            LigneFait("Modèle", it.model)
            LigneFait("Tokens", "${it.promptTokens} → ${it.completionTokens}")
            LigneFait("Débit", "%.1f tok/s".format(it.tokensPerSec))
            LigneFait("Durée", "${it.totalMs}\u202fms")
            LigneFait("Fin", it.finishReason)
        }
        // The last reject combines its detail with its formatted time.
        r.lastReject?.let { LigneFait("Dernier refus", "${it.detail} · ${dateTime(it.ts)}") }
    }
    // This one flag drives both the fold summary and its row.
    val batteryFree = r.permissions.ignoringBatteryOptimizations
    Foldable("Permissions", summary = if (batteryFree) "batterie libre" else "batterie bridée") {
        LigneFait("Notifications", oui(r.permissions.notifications))
        LigneFait("Installer des APK", oui(r.permissions.installPackages))
        LigneFait("Batterie sans restriction", oui(batteryFree))
        LigneFait("Démarrage automatique", oui(r.permissions.bootCompleted))
        Hint("HyperOS remet ses restrictions d’arrière-plan à zéro après une mise à jour système. Si le nœud meurt sans raison la nuit, c’est cette ligne qu’il faut relire en premier.")
    }
    Foldable("Appareil", summary = r.power.network) {
        // A null SoC temperature shows "—", never 0.
        LigneFait("Température SoC", r.power.socTempC?.let { "%.1f °C".format(it) } ?: "—")
        // CPU load is a fraction scaled to a percentage with no decimals; for example, 0.374
        // becomes "37 %". `%%` prints the literal sign.
        LigneFait("Charge CPU", ui.snapshot?.cpuLoad?.let { "%.0f %%".format(it * 100) } ?: "—")
        LigneFait("Statut thermique", thermalLabel(r.power.thermalStatus))
        LigneFait("Réseau", r.power.network)
        LigneFait("Écran", if (r.power.screenOn) "allumé" else "éteint")
        LigneFait("Veille profonde", oui(r.power.deviceIdleMode))
        LigneFait("RAM totale", "${r.device.ramTotalMb}\u202fMo")
        LigneFait("Stockage libre", "${r.device.storageFreeMb}\u202fMo")
        // Les capteurs illisibles s'affichent absents : la raison doit se lire à l'écran.
        Hint("Un `—` n’est pas un capteur à zéro : Android interdit à une app ordinaire de lire la température du SoC et la charge CPU. Une valeur illisible s’affiche absente, jamais nulle.")
    }
    val installed = r.models.installed
    // A count of 0 or 1 stays singular, while 2 gives "2 installés".
    Foldable("Modèles", summary = "${installed.size} installé${if (installed.size > 1) "s" else ""}") {
        if (installed.isEmpty()) {
            EmptyState("Aucun fichier sur le disque")
        } else {
            // Size is divided by 1,048,576 with integer division and labelled Mo. For example,
            // 1,610,612,736 bytes shows "1536 Mo", and a file under that divisor shows "0 Mo".
            // Files that failed verification get a marker.
            installed.forEach { m ->
                LigneFait(m.id, "${m.sizeBytes / 1_048_576} Mo" + if (m.sizeVerified) "" else " · non vérifié")
            }
        }
        // A zero or negative total gives 0 % instead of dividing by zero. For example, 300 MB
        // received of 1,200 MB gives 25 %. The speed is divided by 1,000 with integer division.
        r.models.downloading?.let { d ->
            val pct = if (d.totalBytes > 0) d.receivedBytes * 100 / d.totalBytes else 0
            LigneFait("Téléchargement", "${d.id} · $pct % · ${d.bytesPerSec / 1000} ko/s")
        }
    }
    Foldable("Ce nœud", summary = r.identity.appVersion) {
        LigneFait("Nom", r.identity.name)
        LigneFait("Version", "${r.identity.appVersion} (${r.identity.versionCode})")
        LigneFait("Appareil", "${r.device.manufacturer} ${r.device.model}")
        LigneFait("SoC", "${r.device.soc} · ${r.device.cpuCores} cœurs")
        LigneFait("ABI", r.device.abi)
        LigneFait("Système", "Android ${r.device.android} (API ${r.device.sdkInt})")
        LigneFait("ROM", r.device.rom)
        LigneFait("Service actif", durationLabel(r.runtime.serviceUptimeS))
        LigneFait("Démarrages", r.runtime.serviceStartCount.toString())
        LigneFait("Installé le", dateTime(r.identity.installedAt))
        LigneFait("Seuil batterie", "${r.settings.minBatteryPct} %")
        LigneFait("Wi-Fi seulement", oui(r.settings.wifiOnly))
        LigneFait("Écran allumé", oui(r.settings.allowWhenScreenOn))
        LigneFait("Journal distant", oui(r.settings.logsEnabled))
        LigneFait("Contexte", "${r.settings.contextSize} tokens")
        LigneFait("État publié", dateTime(r.ts))
        // Only the first 8 characters of the node id are shown, and the row is omitted when
        // `settings` is null.
        settings?.let { LigneFait("Identifiant", it.nodeId.take(8)) }
    }
}

/**
 * Renders every boolean row as "oui" or "non".
 */
private fun oui(value: Boolean): String = if (value) "oui" else "non"

/**
 * This format has no year and is shared by every `dateTime` call.
 */
private val dateFormat = SimpleDateFormat("dd/MM HH:mm:ss", Locale.FRANCE)

/**
 * `dateTime` is public, and any timestamp of 0 or less becomes "—", which the crash, reject,
 * capability and fold rows rely on.
 */
fun dateTime(ts: Long): String = if (ts <= 0) "—" else dateFormat.format(Date(ts))

/** `3 j 4 h`, `12 min`, `8 s`. */
private fun durationLabel(seconds: Long): String = when {
    // Each unit drops the finer remainder. For example, 3,725 s gives "1 h 2 min", and 90,061 s
    // gives "1 j 1 h" with the minute dropped.
    seconds <= 0 -> "—"
    seconds < 60 -> "${seconds} s"
    seconds < 3_600 -> "${seconds / 60} min"
    seconds < 86_400 -> "${seconds / 3_600} h ${(seconds % 3_600) / 60} min"
    else -> "${seconds / 86_400} j ${(seconds % 86_400) / 3_600} h"
}

/**
 * The `when` has no `else`, so adding a `LinkState` entry requires a branch here for the file to
 * compile.
 */
private fun linkLabel(state: LinkState): String = when (state) {
    LinkState.CONNECTED -> "connecté"
    LinkState.CONNECTING -> "connexion…"
    LinkState.RECONNECTING -> "reconnexion…"
    LinkState.DISCONNECTED -> "déconnecté"
}

/**
 * Statuses 0 to 6 get French labels; any other value, such as 7, is printed as its raw integer.
 */
private fun thermalLabel(status: Int): String = when (status) {
    0 -> "aucun"
    1 -> "léger"
    2 -> "modéré"
    3 -> "sévère"
    4 -> "critique"
    5 -> "urgence"
    6 -> "arrêt imminent"
    else -> status.toString()
}
