/*
 * Renders the guided setup flow as stateless Compose UI. The caller passes the current
 * OnboardingStep and an OnboardingFacts snapshot, and every user action goes back out through a
 * callback. OnboardingScreen stacks three parts: a StepBar, a scrolling body chosen by step, and a
 * bottom block with PrimaryAction above a row of Retour and Passer/Terminer buttons. PrimaryAction
 * reads the same facts as the body to pick that step's single main button, or none. stepLabel and
 * stepFraction turn profiler progress into a caption and a gauge position. The *StepContent
 * functions reuse the step bodies and PrimaryAction inside a plain scrolling column for a host
 * that passes narrower parameters.
 */
package space.lorleno.clusternode.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import java.util.Locale
import space.lorleno.clusternode.data.CatalogModel
import space.lorleno.clusternode.data.DownloadState
import space.lorleno.clusternode.enroll.EnrollState
import space.lorleno.clusternode.profile.DeviceProfiler
import space.lorleno.clusternode.protocol.DeviceProfile
import space.lorleno.clusternode.protocol.NodeCapability
import space.lorleno.clusternode.ui.theme.ClusterTheme
import space.lorleno.clusternode.ui.theme.ClusterType
import space.lorleno.clusternode.ui.theme.Rayon

/**
 * Mise en place guidée : six étapes et une seule action principale à chaque fois.
 *
 * Sans état de navigation : l'étape est passée en paramètre et les actions
 * remontent en événements.
 */
@Composable
fun OnboardingScreen(
    step: OnboardingStep,
    facts: OnboardingFacts,
    onNext: () -> Unit,
    onBack: () -> Unit,
    onSaveToken: (String) -> Unit,
    enrollState: EnrollState,
    codeCorps: String,
    onCodeCorps: (String) -> Unit,
    onEnroll: () -> Unit,
    onScan: () -> Unit,
    onProfile: () -> Unit,
    onDownload: (CatalogModel) -> Unit,
    onOpenModels: () -> Unit,
    onFinish: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // SpaceBetween pins the step bar to the top and the action block to the bottom, and the
    // weighted body fills the space between them. systemBarsPadding and imePadding keep the
    // buttons clear of the system bars and of the keyboard, which opens when the manual key field
    // in Rejoindre takes focus.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .systemBarsPadding()
            .imePadding()
            .padding(horizontal = 24.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.Start,
    ) {
        StepBar(step = step)

        // Les étapes illustrées d'une photographie partent du haut ; les autres
        // se centrent. Le contenu défile plutôt que d'être tronqué.
        val hero = step == OnboardingStep.ACCUEIL ||
            step == OnboardingStep.REJOINDRE ||
            step == OnboardingStep.RECOMMANDATION ||
            step == OnboardingStep.PREMIER_TRAVAIL
        // weight(1f) caps the body at the leftover height, so long content scrolls inside it and
        // the bottom buttons are never pushed off screen. The 22.dp top padding applies only to
        // hero steps.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .padding(top = if (hero) 22.dp else 0.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = if (hero) Arrangement.Top else Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Each body receives only what it reads. MESURE, TELECHARGEMENT and PREMIER_TRAVAIL
            // get no callbacks because their actions are drawn by PrimaryAction in the bottom
            // block.
            when (step) {
                OnboardingStep.ACCUEIL -> Accueil()
                OnboardingStep.REJOINDRE -> Rejoindre(
                    facts = facts,
                    state = enrollState,
                    codeCorps = codeCorps,
                    onCodeCorps = onCodeCorps,
                    onEnroll = onEnroll,
                    onScan = onScan,
                    onSaveToken = onSaveToken,
                )
                OnboardingStep.MESURE -> Mesure(facts = facts)
                OnboardingStep.RECOMMANDATION -> Recommandation(facts = facts, onOpenModels = onOpenModels)
                OnboardingStep.TELECHARGEMENT -> Telechargement(facts = facts)
                OnboardingStep.PREMIER_TRAVAIL -> PremierTravail(facts = facts)
            }
        }

        // The bottom block holds the step's primary action above the secondary row, 12.dp apart.
        // When PrimaryAction draws nothing, only the secondary row remains.
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            PrimaryAction(
                step = step,
                facts = facts,
                onNext = onNext,
                onProfile = onProfile,
                onDownload = onDownload,
                onFinish = onFinish,
                onOpenModels = onOpenModels,
            )
            // ACCUEIL has no Retour, so its single button is centred. On every other step, Retour
            // and the second button share the width equally through weight(1f).
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = if (step == OnboardingStep.ACCUEIL) Arrangement.Center else Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                if (step != OnboardingStep.ACCUEIL) {
                    BoutonCreux("Retour", onBack, Modifier.weight(1f))
                }
                // "Passer" and "Terminer" both call onFinish, so skipping from any step and
                // finishing on the last one leave the flow through the same callback. Only the
                // label changes, on PREMIER_TRAVAIL.
                BoutonCreux(
                    texte = if (step == OnboardingStep.PREMIER_TRAVAIL) "Terminer" else "Passer",
                    onClick = onFinish,
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}

/**
 * Picks the one main button for a step from the facts; some branches draw nothing. onOpenModels
 * defaults to a no-op, so callers for steps that never reach the catalogue branch can omit it.
 */
@Composable
private fun PrimaryAction(
    step: OnboardingStep,
    facts: OnboardingFacts,
    onNext: () -> Unit,
    onProfile: () -> Unit,
    onDownload: (CatalogModel) -> Unit,
    onFinish: () -> Unit,
    onOpenModels: () -> Unit = {},
) {
    when (step) {
        OnboardingStep.ACCUEIL ->
            Bouton("Commencer", onNext)

        // With a saved token, Continuer is a filled button. Without one, the same onNext is
        // offered as a hollow, full-width button, so moving on without a code stays possible but
        // reads as secondary.
        OnboardingStep.REJOINDRE ->
            if (facts.tokenSet) {
                Bouton("Continuer", onNext)
            } else {
                BoutonCreux("Continuer sans code", onNext, Modifier.fillMaxWidth())
            }

        // MESURE has three states, checked in order. While profiling, no button is shown. With no
        // profile yet, the button starts the measurement through onProfile. Once a profile exists,
        // the button moves on.
        OnboardingStep.MESURE -> when {
            facts.profiling -> Unit
            facts.profile == null -> Bouton("Mesurer cet appareil", onProfile)
            else -> Bouton("Voir le modèle conseillé", onNext)
        }

        // With no recommended model, the primary action opens the catalogue, as does the button
        // inside Recommandation.
        OnboardingStep.RECOMMANDATION ->
            facts.recommended?.let { model ->
                Bouton("Télécharger · ${model.sizeGb}", { onDownload(model) })
            } ?: Bouton("Ouvrir le catalogue", onOpenModels)

        // Continuer appears only when no transfer is in progress and at least one model is
        // installed. For example, download = null with installedModels = 1 shows it. A running
        // download, or zero installed models, leaves only Retour and Passer.
        OnboardingStep.TELECHARGEMENT ->
            if (facts.download == null && facts.installedModels > 0) {
                Bouton("Continuer", onNext)
            }

        // On the last step the primary button calls onFinish, the same callback as the Terminer
        // button beside it.
        OnboardingStep.PREMIER_TRAVAIL ->
            Bouton("Voir l’état du nœud", onFinish)
    }
}

/**
 * Avancement de la mise en place, un segment par étape. Le segment courant est
 * plein ; les passés sont atténués ; les à venir restent discrets.
 */
@Composable
private fun StepBar(step: OnboardingStep) {
    val colors = ClusterTheme.colors
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Segments follow the declaration order of OnboardingStep.entries, and ordinal comparison
        // separates past from future. Reordering the enum therefore reorders both the bar and
        // which segments count as done. Segments before the current step get the accent at 0.35
        // alpha; later ones get surface2.
        OnboardingStep.entries.forEach { current ->
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(3.dp)
                    .clip(RoundedCornerShape(Rayon.rond))
                    .background(
                        when {
                            current == step -> colors.accent
                            current.ordinal < step.ordinal -> colors.accent.copy(alpha = 0.35f)
                            else -> colors.surface2
                        },
                    ),
            )
        }
    }
}

/**
 * Une étiquette suivie d'une courte explication, centrées sous le contenu.
 */
@Composable
private fun AideEtiquetee(
    label: String,
    body: String,
    extra: Modifier = Modifier,
) {
    // `extra` is applied before fillMaxWidth and the built-in 16.dp top padding, so a caller's
    // padding adds to it. Accueil passes 4.dp, which puts 20.dp above the label.
    Row(
        modifier = extra.fillMaxWidth().padding(top = 16.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Etiquette(texte = label)
        Hint(text = body)
    }
}

/** Première étape : ce que fait ce téléphone une fois dans le parc. */
@Composable
private fun Accueil() {
    PhotoOnboarding(
        nom = "reveil",
        description = "Un téléphone Android posé à plat, écran éteint, une lueur vert citron au centre, relié à un câble vert citron.",
        modifier = Modifier.pleineLargeur(24.dp).padding(bottom = 30.dp),
    )
    Titre("Ce téléphone peut faire tourner une IA pour toute la famille")
    Corps("Il ne travaille que branché, au frais, écran éteint.")
    AideEtiquetee(
        label = "Ce que ça veut dire",
        body = "Il rejoint un parc d’appareils qui se partagent le travail. " +
            "Rien ne sort de la famille : aucune requête ne part vers un service tiers, " +
            "et le contenu des conversations ne quitte jamais l’appareil qui les traite.",
        extra = Modifier.padding(top = 4.dp),
    )
}

/**
 * The join step shows the enrolment panel for the invitation code and, only while no token is
 * saved, a fold-out for entering a node key by hand. The invitation text and enrollState are
 * hoisted to the caller; only the manual key text is local state.
 */
@Composable
private fun Rejoindre(
    facts: OnboardingFacts,
    state: EnrollState,
    codeCorps: String,
    onCodeCorps: (String) -> Unit,
    onEnroll: () -> Unit,
    onScan: () -> Unit,
    onSaveToken: (String) -> Unit,
) {
    PhotoOnboarding(
        nom = "nuit",
        description = "Le téléphone branché à un câble vert citron, posé près d’un carnet fermé, dans la lumière rasante d’une fin de journée.",
        modifier = Modifier.pleineLargeur(24.dp).padding(bottom = 26.dp),
        hauteur = 200.dp,
    )
    Titre("Rejoindre le parc")
    Corps("Un code d’invitation suffit. Il apporte tout le reste.")

    // Dès qu'un jeton existe et que rien n'est en cours, l'encart affiche la
    // réussite au lieu de redemander le code.
    Box(modifier = Modifier.fillMaxWidth().padding(top = 20.dp), contentAlignment = Alignment.TopStart) {
        // Only EnrollState.Repos is replaced, using facts.deviceName for the success view. A
        // running, failed or already successful state passes through unchanged, so an attempt in
        // progress still shows its own state even when a token exists.
        EnrollPanel(
            state = if (facts.tokenSet && state is EnrollState.Repos) {
                EnrollState.Reussi(nom = facts.deviceName)
            } else {
                state
            },
            corps = codeCorps,
            onCorps = onCodeCorps,
            onSubmit = onEnroll,
            onScan = onScan,
        )
    }

    // Once tokenSet turns true, this fold leaves the composition on the next recomposition, and
    // the remembered key text inside it is discarded.
    if (!facts.tokenSet) {
        Box(modifier = Modifier.fillMaxWidth().padding(top = 18.dp), contentAlignment = Alignment.TopStart) {
            Foldable(
                title = "Je n’ai pas de code",
                summary = "saisie manuelle",
            ) {
                // Saisie manuelle du jeton : dégagement pour qui n'a qu'une clé.
                var manual by remember { mutableStateOf("") }
                Corps("Colle la clé de ce nœud, si elle t’a été donnée directement.")
                // `manual` is kept with remember, so it survives recomposition but starts empty
                // again whenever this block re-enters the composition.
                OutlinedTextField(
                    value = manual,
                    onValueChange = { manual = it },
                    modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                    textStyle = ClusterType.meta,
                    singleLine = true,
                    label = { Text("Clé du nœud") },
                    shape = MaterialTheme.shapes.small,
                )
                Row(
                    modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top,
                ) {
                    // Enregistrer stays disabled while the field is empty or only whitespace. When
                    // enabled, it passes the text exactly as typed, with no trimming.
                    Bouton("Enregistrer", { onSaveToken(manual) }, actif = manual.isNotBlank(), primaire = false)
                }
            }
        }
    }
}

/**
 * Three mutually exclusive views are checked in order: measurement running, nothing measured yet,
 * and a measured profile. Each early return stops a later branch from drawing under an earlier
 * one.
 */
@Composable
private fun Mesure(facts: OnboardingFacts) {
    if (facts.profiling) {
        Titre("On mesure cet appareil")
        // The caption and the gauge both derive from facts.profilingStep. null shows "Préparation"
        // at 0.04 of the bar.
        Corps(stepLabel(facts.profilingStep))
        Jauge(
            fraction = stepFraction(facts.profilingStep),
            modifier = Modifier.padding(top = 24.dp),
        )
        AideEtiquetee(
            label = "Pourquoi ces mesures",
            body = "Six mesures : bande passante mémoire, puissance de calcul, mémoire réellement " +
                "allouable, vitesse du stockage, gain réel de chaque moteur de calcul, et tenue " +
                "à la chaleur. Aucun modèle n’est téléchargé — c’est tout l’intérêt.",
        )
        return
    }
    val profile = facts.profile
    if (profile == null) {
        // Avant la mesure : on montre ce que le système déclare déjà.
        Titre("Ce que ce téléphone a dans le ventre")
        Corps("Lu sur l’appareil. Rien n’est envoyé.")
        Column(
            modifier = Modifier.fillMaxWidth().padding(top = 26.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Filet()
            Column(
                modifier = Modifier.padding(vertical = 14.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                LigneFait(libelle = "Appareil", valeur = facts.deviceName)
                LigneFait(libelle = "Mémoire", valeur = "${facts.totalRamMb}\u202FMo")
                LigneFait(libelle = "Disque libre", valeur = "${facts.freeStorageMb}\u202FMo")
                LigneFait(libelle = "Cœurs", valeur = "${facts.cpuCores}")
                // An empty backend list shows a muted dash rather than an empty string.
                LigneFait(libelle = "Calcul", valeur = facts.backends.joinToString(", ").ifBlank { "—" }, attenue = facts.backends.isEmpty())
            }
            Filet()
        }
        AideEtiquetee(
            label = "Ce que ça ne dit pas",
            body = "Ces valeurs-là sont déclarées par le système. Elles ne disent pas ce que " +
                "l’appareil PRODUIT : douze gigaoctets de mémoire ne servent à rien si la " +
                "bande passante plafonne. La mesure qui suit prend une trentaine de secondes " +
                "et permet de prédire le débit de chaque modèle sans en télécharger un seul.",
        )
        return
    }
    Titre("Cet appareil, mesuré")
    Corps("Ces six nombres suffisent à prédire tout le catalogue.")
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 26.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Filet()
        Column(
            modifier = Modifier.padding(vertical = 14.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The measured values share the same rule-framed layout as the declared ones above.
            // ProfileFacts supplies one row per measurement.
            ProfileFacts(profile = profile)
        }
        Filet()
    }
    AideEtiquetee(
        label = "Ce qui décide vraiment",
        body = "La bande passante mémoire plafonne la génération : produire un token oblige " +
            "à relire tout le modèle. Le calcul plafonne la lecture du prompt. La tenue dit " +
            "ce qu’il reste une fois l’appareil chaud — c’est elle qu’on oublie, et c’est elle qui " +
            "décide sur une longue réponse.",
    )
}

@Composable
private fun Recommandation(facts: OnboardingFacts, onOpenModels: () -> Unit) {
    PhotoOnboarding(
        nom = "local",
        description = "Le téléphone tenu droit, écran éteint avec une lueur verte, le câble vert citron posé enroulé à côté, débranché.",
        modifier = Modifier.pleineLargeur(24.dp).padding(bottom = 26.dp),
        hauteur = 200.dp,
    )
    val model = facts.recommended
    if (model == null) {
        Titre("Aucun modèle ne tient ici")
        // With no reason supplied, a generic memory-or-disk message is shown, so the step is never
        // left without an explanation.
        Corps(facts.noModelReason ?: "Mémoire ou disque insuffisants.")
        BoutonCreux("Ouvrir le catalogue", onOpenModels, Modifier.fillMaxWidth().padding(top = 20.dp))
        return
    }

    Titre("Le bon modèle pour ce téléphone")
    Corps("Choisi sur la mémoire réellement disponible.")

    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 26.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Filet()
        Column(
            modifier = Modifier.fillMaxWidth().padding(vertical = 18.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(text = model.name, style = MaterialTheme.typography.headlineSmall)
            // The hint joins the recommendation warning and the model's own note with a space. A
            // null warning and a blank note are both dropped. For example, warning "W" with note
            // "" gives "W". With neither, the Hint is not drawn at all.
            val note = listOfNotNull(
                facts.recommendedWarning,
                model.note.takeIf { it.isNotBlank() },
            ).joinToString(" ")
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "${model.quant} · ${model.sizeGb}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = ClusterType.mesure,
                )
                if (note.isNotBlank()) {
                    Hint(text = note, modifier = Modifier.padding(start = 4.dp))
                }
            }
        }
        Filet()
    }
}

@Composable
private fun Telechargement(facts: OnboardingFacts) {
    // A null download has two meanings here. With installed models, the transfer is done. With
    // none, it never started and the user is sent back to the previous step.
    val download = facts.download
    if (download == null) {
        if (facts.installedModels > 0) {
            Titre("Le modèle est sur le téléphone")
            Corps("Il ne reste qu’à le charger — l’app s’en occupe.")
        } else {
            Titre("Téléchargement non démarré")
            Corps("Reviens à l’étape précédente pour lancer le transfert.")
        }
        return
    }
    Titre("Le modèle arrive")
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 26.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Filet()
        Column(
            modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(text = download.modelId, style = MaterialTheme.typography.titleMedium)
            Jauge(
                fraction = download.fraction,
                modifier = Modifier.padding(vertical = 14.dp),
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                // Byte counts are divided by 1_000_000, giving decimal megabytes. The " / total"
                // part is added only when totalBytes is positive, so an unknown size (0) shows
                // just the downloaded amount.
                Text(
                    text = "${download.downloadedBytes / 1_000_000} Mo" +
                        if (download.totalBytes > 0) " / ${download.totalBytes / 1_000_000} Mo" else "",
                    style = ClusterType.meta,
                )
                // Speed is shown in decimal ko/s only when positive, followed by "reprise" if the
                // transfer was resumed, joined with " · ". For example, 250000 B/s plus resumed
                // gives "250 ko/s · reprise". With neither, a dash keeps the right-hand text from
                // being empty.
                val jauge = listOfNotNull(
                    download.bytesPerSec.takeIf { it > 0 }?.let { "${it / 1000} ko/s" },
                    if (download.resumed) "reprise" else null,
                ).joinToString(" · ").ifBlank { "—" }
                Text(
                    text = jauge,
                    color = ClusterTheme.colors.texte3,
                    style = ClusterType.meta,
                )
            }
        }
        Filet()
    }
    AideEtiquetee(
        label = "Pendant le transfert",
        body = "Tu peux quitter l’app ou éteindre l’écran : le transfert est porté par le service, " +
            "il continue et reprend tout seul s’il est coupé.",
    )
}

@Composable
private fun PremierTravail(facts: OnboardingFacts) {
    // Calibration shows an indeterminate bar because no fraction is known for it. It takes
    // priority over a capability that is already present.
    if (facts.calibrating) {
        Titre("On mesure ce que ce téléphone produit")
        Corps("Une génération courte, une seule fois.")
        LinearProgressIndicator(modifier = Modifier.fillMaxWidth().padding(top = 24.dp))
        return
    }
    val measured = facts.capability
    if (measured != null) {
        PhotoOnboarding(
            nom = "donne",
            description = "Vue de dessus : le téléphone au centre, entouré d’une boucle de câble vert citron.",
            modifier = Modifier.pleineLargeur(24.dp).padding(bottom = 26.dp),
            hauteur = 190.dp,
        )
        Titre("Ce téléphone sait faire ça")
        // The headline figure is the measured tokPerSec, formatted by frDecimal. The caption adds
        // the tier label that NodeCapability derives from measured.tier.
        ChiffreDeLaPage(
            chiffre = frDecimal(measured.tokPerSec),
            unite = "tok/s",
            legende = "mesurés ici · ${NodeCapability.tierLabel(measured.tier)}",
            modifier = Modifier.padding(vertical = 24.dp),
            couleur = ClusterTheme.colors.auTravail,
        )
        Corps("Il n’y a rien d’autre à régler.")
        return
    }
    // Ni en cours ni mesuré : soit rien n'est chargé (on attend l'étape de
    // chargement), soit le modèle est en mémoire et la mesure est imminente.
    if (facts.loadedModel != null) {
        Titre("Le modèle est chargé")
        Corps("La mesure du débit se lance toute seule.")
    } else {
        Titre("Presque prêt")
        Corps("Il reste à charger le modèle en mémoire.")
    }
}

@Composable
private fun Titre(text: String) {
    Text(
        text = text,
        modifier = Modifier.fillMaxWidth(),
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.headlineMedium,
    )
}

@Composable
private fun Corps(text: String) {
    Text(
        text = text,
        modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.bodyLarge,
    )
}

/** Libellé de progression de la mesure, étape par étape. */
fun stepLabel(step: DeviceProfiler.Step?): String = when (step) {
    // null is the value before the profiler reports any step. It maps to "Préparation", matching
    // the 0.04 that stepFraction gives it.
    null -> "Préparation"
    DeviceProfiler.Step.BANDE_PASSANTE -> "Bande passante mémoire"
    DeviceProfiler.Step.CALCUL -> "Puissance de calcul"
    DeviceProfiler.Step.MEMOIRE -> "Mémoire allouable"
    DeviceProfiler.Step.BACKENDS -> "Moteurs de calcul"
    DeviceProfiler.Step.DISQUE -> "Vitesse du stockage"
    DeviceProfiler.Step.THERMIQUE -> "Tenue à la chaleur"
}

/** Avancement indicatif de la mesure, palier par palier. */
fun stepFraction(step: DeviceProfiler.Step?): Float = when (step) {
    // The fractions rise in step order from 0.04 to 0.70 and never reach 1. The gauge therefore
    // never shows completion while profiling runs; completion appears only when Mesure switches to
    // the profile view.
    null -> 0.04f
    DeviceProfiler.Step.BANDE_PASSANTE -> 0.10f
    DeviceProfiler.Step.CALCUL -> 0.22f
    DeviceProfiler.Step.MEMOIRE -> 0.32f
    DeviceProfiler.Step.BACKENDS -> 0.42f
    DeviceProfiler.Step.DISQUE -> 0.52f
    DeviceProfiler.Step.THERMIQUE -> 0.70f
}

/** Les six mesures du profil, une ligne chacune ; une mesure absente s'affiche muette. */
@Composable
internal fun ProfileFacts(profile: DeviceProfile) {
    // Each of the six values is nullable and handled on its own: a missing one shows "—" in the
    // muted style. Numbers use Locale.FRANCE, so the decimal separator is a comma; for example,
    // 12.34 renders as "12,3 Go/s".
    LigneFait("Bande passante mémoire", profile.memBandwidthGBs?.let { "%.1f Go/s".format(Locale.FRANCE, it) } ?: "—",
        attenue = profile.memBandwidthGBs == null)
    LigneFait("Calcul", profile.computeGFLOPS?.let { "%.0f GFLOPS".format(Locale.FRANCE, it) } ?: "—",
        attenue = profile.computeGFLOPS == null)
    LigneFait("Mémoire allouable", profile.usableMemMB?.let { "$it\u202FMo" } ?: "—", attenue = profile.usableMemMB == null)
    LigneFait("Stockage", profile.storageReadMBs?.let { "%.0f Mo/s".format(Locale.FRANCE, it) } ?: "—",
        attenue = profile.storageReadMBs == null)
    val moteur = profile.bestBackend
    // The best backend shows its name, plus " · ×" and its gain over CPU when known. For example,
    // a gain of 2.5 shows "name · ×2,5". With no gain, only the name is shown.
    LigneFait("Meilleur moteur", moteur?.let { m -> m.name + (m.gainVsCpu?.let { " · ×%.1f".format(Locale.FRANCE, it) } ?: "") } ?: "—",
        attenue = moteur == null)
    // sustainRatio is multiplied by 100 and rounded, and %% prints a literal percent sign. For
    // example, 0.82 shows "82 %".
    LigneFait("Tenue à la chaleur", profile.sustainRatio?.let { "%.0f %%".format(Locale.FRANCE, it * 100) } ?: "—",
        attenue = profile.sustainRatio == null)
}

/** Un point par étape ; celui de l'étape courante est plein. */
@Composable
internal fun DotIndicator(total: Int, current: Int, modifier: Modifier = Modifier) {
    // `current` is compared with zero-based indices from 0 until total. A current outside that
    // range leaves every dot unfilled, and a total of 0 draws nothing.
    Row(modifier = modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally)) {
        repeat(total) { i ->
            Box(
                Modifier.size(7.dp).clip(RoundedCornerShape(Rayon.rond))
                    .background(if (i == current) ClusterTheme.colors.accent else ClusterTheme.colors.surface2),
            )
        }
    }
}

// Les contenus d'étape d'onboardingScreenContent : chacun reprend l'étape de l'écran ci-dessus
// et son action principale.

@Composable
private fun EtapeDefilante(modifier: Modifier, contenu: @Composable () -> Unit) {
    // The caller's modifier comes before verticalScroll, so any size it sets bounds the scrolling
    // area. Children are centred horizontally with 12.dp between them.
    Column(
        modifier = modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) { contenu() }
}

@Composable
internal fun AccueilStepContent(facts: OnboardingFacts, onNext: () -> Unit, modifier: Modifier = Modifier) {
    EtapeDefilante(modifier) {
        Accueil()
        // ACCUEIL's primary action uses only onNext, so the other callbacks are no-ops.
        PrimaryAction(OnboardingStep.ACCUEIL, facts, onNext, onProfile = {}, onDownload = {}, onFinish = {})
    }
}

@Composable
internal fun RejoindreStepContent(
    deviceName: String,
    enrollState: EnrollState,
    token: String,
    onDeviceNameChange: (String) -> Unit,
    onTokenChange: (String) -> Unit,
    onEnroll: () -> Unit,
    onRetry: () -> Unit,
    onNext: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Unlike Rejoindre, this variant takes the device name and code as hoisted text and draws its
    // own button from enrollState, without PrimaryAction.
    EtapeDefilante(modifier) {
        Titre("Rejoindre le parc")
        Corps("Un code d’invitation suffit. Il apporte tout le reste.")
        ChampTexte("Nom de l’appareil", deviceName, onDeviceNameChange)
        ChampTexte("Code d’invitation", token, onTokenChange, indice = "FLK-••••")
        // Each enrolment state has its own row. Running shows progress. Success offers Continuer.
        // Failure shows the message with a retry. The idle state offers to join.
        when (enrollState) {
            EnrollState.EnCours -> EnCours("Échange du code…")
            is EnrollState.Reussi -> Bouton("Continuer", onNext)
            is EnrollState.Echec -> {
                Corps(enrollState.message)
                Bouton("Réessayer", onRetry)
            }
            // Rejoindre le parc stays disabled while the code field is blank or only whitespace.
            EnrollState.Repos -> Bouton("Rejoindre le parc", onEnroll, actif = token.isNotBlank())
        }
    }
}

@Composable
internal fun MesureStepContent(facts: OnboardingFacts, onNext: () -> Unit, onProfile: () -> Unit, modifier: Modifier = Modifier) {
    EtapeDefilante(modifier) {
        Mesure(facts)
        // MESURE is the only step here that needs onProfile, to start the measurement when no
        // profile exists yet.
        PrimaryAction(OnboardingStep.MESURE, facts, onNext, onProfile, onDownload = {}, onFinish = {})
    }
}

@Composable
internal fun RecommandationStepContent(
    recommended: CatalogModel?,
    warning: String?,
    noModelReason: String?,
    onModelSelected: (CatalogModel) -> Unit,
    onDownload: () -> Unit,
    modifier: Modifier = Modifier,
) {
    EtapeDefilante(modifier) {
        if (recommended == null) {
            Titre("Aucun modèle ne tient ici")
            Corps(noModelReason ?: "Mémoire ou disque insuffisants.")
        } else {
            Titre("Le bon modèle pour ce téléphone")
            LigneFait(recommended.name, "${recommended.quant} · ${recommended.sizeGb}")
            warning?.let { Hint(text = it) }
            // The click calls onModelSelected before onDownload. A handler of onDownload that
            // reads the current selection therefore already sees this model.
            Bouton("Télécharger · ${recommended.sizeGb}", {
                onModelSelected(recommended)
                onDownload()
            })
        }
    }
}

@Composable
internal fun TelechargementStepContent(
    recommended: CatalogModel?,
    download: DownloadState?,
    onDownload: () -> Unit,
    onSkip: () -> Unit,
    modifier: Modifier = Modifier,
) {
    EtapeDefilante(modifier) {
        // An active download takes priority. Otherwise, a recommended model offers the start
        // button. With neither, only Passer remains, and it is drawn in every case.
        if (download != null) {
            Titre("Le modèle arrive")
            LigneFait(download.modelId, "${download.percent} %")
            Jauge(download.fraction)
        } else if (recommended != null) {
            Titre("Téléchargement non démarré")
            Bouton("Télécharger · ${recommended.sizeGb}", onDownload)
        }
        BoutonCreux("Passer", onSkip)
    }
}

@Composable
internal fun PremierTravailStepContent(
    installedModels: Int,
    loadedModel: String?,
    onStart: () -> Unit,
    modifier: Modifier = Modifier,
) {
    EtapeDefilante(modifier) {
        // The title and the body read separate values. For example, two installed models with none
        // loaded gives "Presque prêt" above "2 modèle(s) sur le téléphone."
        Titre(if (loadedModel != null) "Le modèle est chargé" else "Presque prêt")
        Corps(if (installedModels > 0) "$installedModels modèle(s) sur le téléphone." else "Aucun modèle sur le téléphone.")
        Bouton("Commencer", onStart)
    }
}
