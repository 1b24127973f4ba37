/*
 * Renders the model management screen as one lazy scrolling list, built from the catalogue state,
 * installed models, leftover partial downloads and the current download. Data arrives as plain
 * values and lambdas. Apart from the manual-URL form, whose text and expansion are the only state
 * held here, every user action leaves through a callback. The list is built in a fixed order: a
 * progress panel while a download runs, then a recommendation or a "nothing fits" panel followed
 * by the catalogue rows, then installed models, interrupted downloads and the manual GGUF form.
 * Private helpers render each block, and they share one rule: any download button is disabled
 * while `download` is non-null.
 */
package space.lorleno.clusternode.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import space.lorleno.clusternode.data.CatalogModel
import space.lorleno.clusternode.data.CatalogState
import space.lorleno.clusternode.data.DownloadState
import space.lorleno.clusternode.data.LocalModel
import space.lorleno.clusternode.ui.theme.ClusterTheme
import space.lorleno.clusternode.ui.theme.ClusterType
import space.lorleno.clusternode.ui.theme.Rayon

/**
 * `partials` maps a model id to the bytes already on disk for it. It feeds both the resume labels
 * and the list of interrupted downloads. `selectedModel` is the chosen model and `activeModel` is
 * the one reported as loaded; they are compared separately, so the two can differ.
 */
@Composable
fun ModelsScreen(
    catalogState: CatalogState,
    selectedEntry: CatalogModel?,
    recommendationReason: (CatalogModel) -> String,
    isCompatible: (CatalogModel) -> Boolean,
    incompatibilityReason: (CatalogModel) -> String?,
    estimateLabel: (CatalogModel) -> String?,
    advisory: (CatalogModel) -> String?,
    tightWarning: (CatalogModel) -> String?,
    smallestCompatible: CatalogModel?,
    totalRamMb: Long,
    models: List<LocalModel>,
    partials: Map<String, Long>,
    selectedModel: String?,
    activeModel: String?,
    download: DownloadState?,
    freeSpaceMb: Long,
    onSelect: (String) -> Unit,
    onDelete: (String) -> Unit,
    onCatalogDownload: (CatalogModel) -> Unit,
    onCancelDownload: () -> Unit,
    onDiscardPartial: (String) -> Unit,
    onReloadCatalog: () -> Unit,
    onManualDownload: (url: String, filename: String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // These remembered values survive recomposition but reset if the screen leaves composition.
    // The fields are never cleared after a download starts, so the last URL and name stay filled
    // in.
    var manualUrl by remember { mutableStateOf("") }
    var manualName by remember { mutableStateOf("") }
    var manualExpanded by remember { mutableStateOf(false) }
    // This set is rebuilt on each recomposition. It gives quick membership checks for the
    // recommendation, the catalogue rows and the split between installed models and orphan partial
    // files.
    val installedIds = models.map(LocalModel::id).toSet()

    LazyColumn(
        modifier = modifier.fillMaxWidth().imePadding(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(0.dp),
    ) {
        // This is the same null check that later becomes `busy = download != null`, so the panel
        // appears exactly when the download buttons go inactive.
        if (download != null) {
            item { DownloadPanel(download, onCancelDownload) }
        }

        // Only the Ready branch renders sections 01 and 02. While the catalogue is loading or has
        // failed, the installed models, interrupted downloads and manual form still appear below.
        when (catalogState) {
            is CatalogState.Loading -> item { Hint("Chargement du catalogue…") }

            is CatalogState.Failed -> item {
                Panel {
                    Text("Catalogue indisponible", style = MaterialTheme.typography.headlineSmall)
                    Hint(catalogState.message, modifier = Modifier.padding(top = 8.dp))
                    BoutonCreux("Recharger", onClick = onReloadCatalog, modifier = Modifier.padding(top = 12.dp))
                }
            }

            is CatalogState.Ready -> {
                // A null entry means nothing is recommended. The fallback panel then offers
                // `smallestCompatible` with its incompatibility reason. If that is also null, the
                // panel shows no button and no reason prefix.
                if (selectedEntry == null) {
                    item {
                        AucunModeleInstallable(
                            totalRamMb = totalRamMb,
                            freeSpaceMb = freeSpaceMb,
                            smallest = smallestCompatible,
                            reason = smallestCompatible?.let(incompatibilityReason),
                            busy = download != null,
                            onDownloadAnyway = { smallestCompatible?.let(onCatalogDownload) },
                        )
                    }
                } else {
                    // `current` compares against `selectedModel` rather than `activeModel`. A
                    // model that is selected but not yet loaded therefore already shows "Modèle
                    // courant" and a disabled button.
                    item {
                        RecommendedPanel(
                            model = selectedEntry,
                            reason = recommendationReason(selectedEntry),
                            speed = estimateLabel(selectedEntry),
                            tight = tightWarning(selectedEntry),
                            installed = selectedEntry.id in installedIds,
                            busy = download != null,
                            resumedBytes = partials[selectedEntry.id],
                            current = selectedModel == selectedEntry.id,
                            onDownload = { onCatalogDownload(selectedEntry) },
                            onUse = { onSelect(selectedEntry.id) },
                        )
                    }
                }

                item {
                    Chapitre("02", "Catalogue") {
                        Hint("Trié selon la mémoire utile de ce téléphone.")
                    }
                }
                // The "cat-" prefix keeps these keys apart from the installed-model keys below,
                // which use the raw id. A LazyColumn needs keys that are unique across all items,
                // and a catalogue model that is also installed would otherwise appear twice with
                // the same key.
                items(catalogState.catalog.models, key = { "cat-${it.id}" }) { model ->
                    CatalogRow(
                        model = model,
                        compatible = isCompatible(model),
                        speed = estimateLabel(model),
                        tight = tightWarning(model),
                        reason = incompatibilityReason(model),
                        present = model.id in installedIds,
                        busy = download != null,
                        resumedBytes = partials[model.id],
                        onDownload = { onCatalogDownload(model) },
                    )
                }
            }
        }

        // This single sentence puts free disk space and total RAM side by side. Both values are in
        // megabytes, joined by a narrow no-break space.
        item {
            Chapitre("03", "Sur l’appareil") {
                Hint("Disque libre : $freeSpaceMb\u202fMo sur $totalRamMb\u202fMo de mémoire totale.")
            }
        }
        if (models.isEmpty()) {
            item {
                Text(
                    "Aucun modèle local. Le premier téléchargement choisit automatiquement le meilleur candidat connu du catalogue.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
        // Keyed by the bare id. Two installed models with the same id would make the LazyColumn
        // reject the duplicate key.
        items(models, key = { it.id }) { model ->
            ModelRow(
                model = model,
                active = selectedModel == model.id,
                loaded = activeModel == model.id,
                onSelect = { onSelect(model.id) },
                onDelete = { onDelete(model.id) },
            )
        }

        // Partial downloads whose model is not installed yet.
        val orphanPartials = partials.filterKeys { it !in installedIds }
        // The section is hidden whenever any download runs, so none of the listed .part files can
        // be the one currently being written, and none can be discarded mid-transfer.
        if (orphanPartials.isNotEmpty() && download == null) {
            item {
                Column(modifier = Modifier.fillMaxWidth()) {
                    Chapitre("03", "Téléchargements interrompus") {
                        Hint("Les fichiers .part restent reprenables tant qu’ils ne sont pas supprimés.")
                    }
                    // Every orphan is rendered inside one lazy item, so these rows are neither
                    // keyed nor lazily composed on their own.
                    orphanPartials.forEach { entry ->
                        Column(modifier = Modifier.fillMaxWidth()) {
                            Filet()
                            Row(
                                modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Column(modifier = Modifier.weight(1f, fill = false)) {
                                    Text(entry.key, style = MaterialTheme.typography.titleMedium)
                                    // Integer division by 1,000,000 gives decimal megabytes
                                    // rounded down: 1,499,999 bytes shows as "1 Mo", and anything
                                    // under 1,000,000 shows as "0 Mo".
                                    Text(
                                        "${entry.value / 1_000_000} Mo récupérés",
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        style = ClusterType.meta,
                                    )
                                }
                                // The map key is passed back, so the caller identifies the file by
                                // model id, the same key used for the resume labels.
                                BoutonCreux("Supprimer", { onDiscardPartial(entry.key) })
                            }
                        }
                    }
                }
            }
        }

        item {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Chapitre("04", "Hors catalogue") {
                    Hint("Le format GGUF reste requis. Les URL “blob” Hugging Face sont converties automatiquement.")
                }
                // Toggling only flips local state. The typed URL and name are kept when the form
                // collapses because they live outside the AnimatedVisibility.
                BoutonCreux(
                    texte = if (manualExpanded) "Réduire l’URL .gguf" else "Ajouter une URL .gguf",
                    onClick = { manualExpanded = !manualExpanded },
                )
                // Expanding takes 220 ms and collapsing 180 ms. The content stays composed during
                // the exit animation, then leaves composition.
                AnimatedVisibility(
                    visible = manualExpanded,
                    enter = expandVertically(animationSpec = androidx.compose.animation.core.tween(220)),
                    exit = shrinkVertically(animationSpec = androidx.compose.animation.core.tween(180)),
                ) {
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        OutlinedTextField(
                            value = manualUrl,
                            onValueChange = { manualUrl = it },
                            label = { Text("URL HTTPS") },
                            placeholder = { Text("https://hf.co/... .gguf") },
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth(),
                        )
                        OutlinedTextField(
                            value = manualName,
                            onValueChange = { manualName = it },
                            label = { Text("Identifiant local") },
                            placeholder = { Text("mon-modele-q4") },
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth(),
                        )
                        // The only checks are a non-blank URL and no running download; the URL is
                        // not otherwise examined here. A blank local name falls back to
                        // "custom-model" when the button is tapped, not while typing.
                        Bouton(
                            texte = "Télécharger ce GGUF",
                            onClick = { onManualDownload(manualUrl, manualName.ifBlank { "custom-model" }) },
                            actif = manualUrl.isNotBlank() && download == null,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                }
            }
        }
    }
}

/**
 * When `totalBytes` is zero or negative the size is treated as unknown. The total is omitted and a
 * dash replaces the percentage, while the gauge still receives `fraction` unchanged.
 */
@Composable
private fun DownloadPanel(
    downloadState: DownloadState,
    onCancelDownload: () -> Unit,
) {
    SectionPapier(
        label = "Téléchargement",
        complement = {
            BoutonCreux("Annuler", onClick = onCancelDownload, modifier = Modifier.width(IntrinsicSize.Max), couleur = ClusterTheme.colors.erreur)
        },
    ) {
        Text(downloadState.modelId, style = MaterialTheme.typography.titleMedium)
        Jauge(
            fraction = downloadState.fraction,
            modifier = Modifier.padding(vertical = 12.dp),
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = buildString {
                    // For example, 734,003,200 bytes downloaded with a total of 0 and resumed set
                    // yields "734 Mo · reprise". With a total of 2,000,000,000 it yields "734 Mo /
                    // 2000 Mo · reprise".
                    append("${downloadState.downloadedBytes / 1_000_000} Mo")
                    if (downloadState.totalBytes > 0) append(" / ${downloadState.totalBytes / 1_000_000} Mo")
                    if (downloadState.resumed) append(" · reprise")
                },
                style = ClusterType.meta,
            )
            Text(
                if (downloadState.totalBytes > 0) "${downloadState.percent} %" else "—",
                color = ClusterTheme.colors.texte3,
                style = ClusterType.meta,
            )
        }
        // This is a static hint; the screen does not control the transfer beyond the cancel
        // callback.
        Hint("Le transfert continue écran éteint : il est porté par le service de premier plan, pas par cet écran.")
    }
}

/**
 * The hint joins the reason, the tight-fit warning and the catalogue note. Two branches follow: if
 * the model is installed, a badge and a load button; otherwise a download or resume button.
 */
@Composable
private fun RecommendedPanel(
    model: CatalogModel,
    reason: String,
    speed: String?,
    tight: String?,
    installed: Boolean,
    busy: Boolean,
    resumedBytes: Long?,
    current: Boolean,
    onDownload: () -> Unit,
    onUse: () -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth().padding(bottom = 26.dp)) {
        Chapitre("01", "Recommandé ici") {
            // `listOfNotNull` drops a null warning, and `takeUnless` turns a blank note into null,
            // so neither adds stray spaces. With reason "A", tight null and note "" the hint is
            // just "A".
            Hint(listOfNotNull(reason, tight, model.note.takeUnless { it.isBlank() }).joinToString(" "))
        }
        // The same warning text appears both in the hint above and as this chip.
        if (tight != null) {
            Row(modifier = Modifier.padding(top = 14.dp)) {
                StateChip("à l’étroit", EtatVisuel.ENDORMI)
            }
        }
        Text(
            text = model.name,
            modifier = Modifier.padding(top = 18.dp),
            style = MaterialTheme.typography.headlineSmall,
        )
        // A null speed estimate falls back to `debitInconnu`, which shows either the catalogue's
        // announced rate or a "not measured yet" text.
        Text(
            "${model.quant} · ${model.sizeGb} · ${speed ?: debitInconnu(model)}",
            modifier = Modifier.padding(top = 6.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = ClusterType.meta,
        )
        if (installed) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                StatusBadge(EtatVisuel.EN_LIGNE, "présent sur l’appareil")
            }
            // The button stays visible but disabled when this is already the current model. The
            // label changes so the disabled state reads as a status.
            Bouton(
                texte = if (current) "Modèle courant" else "Charger",
                onClick = onUse,
                actif = !current,
                modifier = Modifier.padding(top = 12.dp),
            )
        } else {
            // When partial bytes exist the label switches to a resume form. For example,
            // 350,000,000 bytes gives "Reprendre · 350 Mo faits". Either label is disabled while
            // any download runs.
            Bouton(
                texte = resumedBytes?.let { "Reprendre · ${it / 1_000_000} Mo faits" } ?: "Télécharger · ${model.sizeGb}",
                actif = !busy,
                onClick = onDownload,
                modifier = Modifier.padding(top = 16.dp),
            )
        }
    }
}

/**
 * Shown only when there is no recommended entry. It displays RAM and free disk, and optionally a
 * button to try the smallest catalogue model anyway.
 */
@Composable
private fun AucunModeleInstallable(
    totalRamMb: Long,
    freeSpaceMb: Long,
    smallest: CatalogModel?,
    reason: String?,
    busy: Boolean,
    onDownloadAnyway: () -> Unit,
) {
    Panel {
        Text("Aucun modèle ne tient ici", style = MaterialTheme.typography.headlineSmall)
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            MetricTile(
                label = "Mémoire",
                value = "$totalRamMb\u202fMo",
                modifier = Modifier.weight(1f),
            )
            MetricTile(
                label = "Disque libre",
                value = "$freeSpaceMb\u202fMo",
                modifier = Modifier.weight(1f),
            )
        }
        // `onDownloadAnyway` is only reachable through this button, so it is never offered when
        // `smallest` is null.
        smallest?.let {
            Bouton(
                texte = "Tenter ${it.name} · ${it.sizeGb}",
                actif = !busy,
                onClick = onDownloadAnyway,
                modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
                primaire = false,
            )
        }
        Row(modifier = Modifier.padding(top = 12.dp)) {
            // A non-null reason adds a prefix ending in a space before the fixed text. For
            // example, a reason of "R" gives "Le plus petit du catalogue : R Trois issues…". A
            // null reason gives an empty string, and the hint starts at "Trois issues".
            Hint(
                "${reason?.let { "Le plus petit du catalogue : $it " }.orEmpty()}" +
                    "Trois issues : libérer de la place, coller l’URL d’un .gguf plus petit tout en bas de cet écran, " +
                    "ou tenter quand même le plus petit modèle — il peut refuser de se charger, sans rien casser d’autre.",
            )
        }
    }
}

@Composable
private fun CatalogRow(
    model: CatalogModel,
    compatible: Boolean,
    speed: String?,
    tight: String?,
    reason: String?,
    present: Boolean,
    busy: Boolean,
    resumedBytes: Long?,
    onDownload: () -> Unit,
) {
    // Incompatible models are greyed in the title only; the meta line below always uses the muted
    // colour.
    val contentColor = if (compatible) {
        MaterialTheme.colorScheme.onSurface
    } else {
        ClusterTheme.colors.texte3
    }
    // The incompatibility reason is only shown for models that don't fit.
    val details = listOfNotNull(if (!compatible) reason else null, tight, model.note.takeUnless { it.isBlank() })
        .joinToString(" ")

    Column(modifier = Modifier.fillMaxWidth()) {
        Filet()
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 14.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(model.name, color = contentColor, style = MaterialTheme.typography.titleMedium)
                Text(
                    "${model.quant} · ${model.sizeGb} · ${speed ?: debitInconnu(model)}",
                    modifier = Modifier.padding(top = 4.dp),
                    color = ClusterTheme.colors.texte3,
                    style = ClusterType.meta,
                )
            }
            when {
                // The chips are checked in priority order. An incompatible model shows "trop
                // lourd" even if it is installed or has a tight warning, and "présent" outranks "à
                // l’étroit".
                !compatible -> StateChip("trop lourd", EtatVisuel.RETRAIT)
                present -> StateChip("présent", EtatVisuel.EN_LIGNE)
                tight != null -> StateChip("à l’étroit", EtatVisuel.ENDORMI)
                else -> StateChip("installable", EtatVisuel.EN_LIGNE)
            }
            if (details.isNotBlank()) {
                Hint(details, modifier = Modifier.padding(start = 4.dp))
            }
        }
        // Incompatible models get no button in this list. Outside the manual form, the only way to
        // fetch one is the fallback panel's "Tenter" button.
        if (compatible && !present) {
            Bouton(
                texte = resumedBytes?.let { "Reprendre · ${it / 1_000_000} Mo" } ?: "Télécharger",
                actif = !busy,
                onClick = onDownload,
                modifier = Modifier.padding(top = 10.dp, bottom = 16.dp),
                primaire = false,
            )
        }
    }
}

/**
 * The modifier order matters: the outer start padding spaces the chip from its neighbour, and clip
 * and border follow the rounded shape. The inner padding sits inside the border, whose colour is
 * the state colour at 30% alpha.
 */
@Composable
private fun StateChip(text: String, visuel: EtatVisuel) {
    val couleur = visuel.couleur()
    val shape = RoundedCornerShape(Rayon.rond)
    Text(
        text,
        modifier = Modifier
            .padding(start = 8.dp)
            .clip(shape)
            .border(1.dp, couleur.copy(alpha = 0.3f), shape)
            .padding(horizontal = 9.dp, vertical = 3.dp),
        color = couleur,
        style = MaterialTheme.typography.labelSmall,
    )
}

/**
 * A blank announced rate gives the "not measured" text. Otherwise the rate is shown as given, so
 * "12" becomes "12 tok/s annoncés" with a narrow no-break space.
 */
private fun debitInconnu(model: CatalogModel): String =
    if (model.expectedTokPerSec.isBlank()) "débit pas encore mesuré ici" else "${model.expectedTokPerSec}\u202ftok/s annoncés"

/**
 * `loaded` and `active` are independent. The badge prefers "en mémoire" over "sélectionné" when
 * both are true.
 */
@Composable
private fun ModelRow(
    model: LocalModel,
    active: Boolean,
    loaded: Boolean,
    onSelect: () -> Unit,
    onDelete: () -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Filet()
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 14.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(model.id, style = MaterialTheme.typography.titleMedium)
                Text(
                    "${model.sizeMb}\u202fMo",
                    modifier = Modifier.padding(top = 4.dp),
                    color = ClusterTheme.colors.texte3,
                    style = ClusterType.meta,
                )
            }
            when {
                loaded -> StatusBadge(EtatVisuel.AU_TRAVAIL, "en mémoire", Modifier, false)
                active -> StatusBadge(EtatVisuel.EN_LIGNE, "sélectionné")
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 12.dp, bottom = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // "Charger" is disabled for the selected model, and "Supprimer" only for the loaded
            // one. A model that is selected but not loaded can therefore still be deleted.
            Bouton(
                texte = if (active) "Actif" else "Charger",
                actif = !active,
                onClick = onSelect,
                modifier = Modifier.weight(1f),
                primaire = false,
            )
            Bouton(
                texte = "Supprimer",
                actif = !loaded,
                onClick = onDelete,
                modifier = Modifier.weight(1f),
                primaire = false,
            )
        }
    }
}
