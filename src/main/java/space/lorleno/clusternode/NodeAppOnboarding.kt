/*
 * Runs the first-run flow. It keeps the current step, collects the same app flows as NodeApp,
 * assembles an OnboardingFacts snapshot from them on each recomposition, and wires the screen's
 * callbacks to settings, enrollment, profiling and download actions. Steps move in OnboardingStep
 * declaration order and are clamped at both ends. The invitation code and the selected tab belong
 * to NodeApp, so a code typed or scanned here, and the tab chosen on finishing, carry over once
 * the settings flag flips and NodeApp shows its tabs.
 */
package space.lorleno.clusternode

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import kotlinx.coroutines.launch
import space.lorleno.clusternode.data.CatalogState
import space.lorleno.clusternode.enroll.EnrollCode
import space.lorleno.clusternode.ui.OnboardingFacts
import space.lorleno.clusternode.ui.OnboardingScreen
import space.lorleno.clusternode.ui.OnboardingStep
import space.lorleno.clusternode.ui.QrScannerScreen

/**
 * La mise en route de [NodeApp], montrée tant que le drapeau des réglages dit qu'elle n'est pas
 * faite : tient l'étape d'[OnboardingScreen], lui donne ses faits et branche ses actions.
 * [code] est le code d'invitation de NodeApp ; [tab] l'onglet qu'ouvre « Ouvrir le catalogue ».
 */
@Composable
internal fun NodeAppOnboarding(app: ClusterNodeApp, code: MutableState<String>, tab: MutableState<Tab>) {
    val scope = rememberCoroutineScope()
    val controller = app.controller
    val step = rememberSaveable { mutableStateOf(OnboardingStep.ACCUEIL) }
    val scannerOuvert = rememberSaveable { mutableStateOf(false) }
    val settings by app.settingsRepository.settings.collectAsState(initial = null)
    val models by app.modelStore.models.collectAsState()
    val download by app.modelStore.download.collectAsState()
    val ui = controller.ui.collectAsState()
    val etat by app.enrollment.state.collectAsState()
    val catalogState by app.modelCatalog.state.collectAsState()
    val catalog = (catalogState as? CatalogState.Ready)?.catalog

    // Les porteurs que les actions de mesure et de téléchargement partagent.
    val messageSauvegarde = remember { mutableStateOf<String?>(null) }
    // These holders use remember, not rememberSaveable, so a configuration change resets the heat,
    // the profiling count and the open flag.
    val chaleur = remember { mutableDoubleStateOf(20.0) }
    val profilagesFaits = remember { mutableStateOf(0) }
    val mesureOuverte = remember { mutableStateOf(false) }
    // Both actions are built once, so they keep whatever they captured at the first composition;
    // they are given state holders rather than values, which lets them see later changes.
    val onProfile = remember { ProfilingAction(app, chaleur, profilagesFaits, mesureOuverte, controller) }
    val telecharger = remember { CatalogModelHandler(app, controller, ui, messageSauvegarde, app.transferScope) }

    // Only « Terminer » or « Passer » ends the first run: pairing on its way (a NATS token and no
    // flag yet) must not count as done.
    LaunchedEffect(Unit) { app.settingsRepository.setOnboardingDone(false) }

    // Recomputed only when the catalog or the device profile changes, for example after a
    // profiling run publishes a new profile.
    val recommended = remember(catalog, ui.value.deviceProfile) { catalog?.let { app.modelCatalog.recommended(it) } }
    // freeStorageMb divides bytes by 1,048,576, so 3,221,225,472 free bytes give 3072.
    // noModelReason is the incompatibility reason of the smallest catalog entry when the catalog
    // is ready; when it is not, it falls back to the failure message if loading failed.
    val facts = OnboardingFacts(
        deviceName = settings?.nodeName.orEmpty(),
        totalRamMb = app.modelCatalog.totalRamMb,
        freeStorageMb = app.modelStore.freeSpaceBytes() / (1024 * 1024),
        cpuCores = Runtime.getRuntime().availableProcessors(),
        backends = controller.engine.backends,
        tokenSet = !settings?.natsToken.isNullOrBlank(),
        recommended = recommended,
        recommendedWarning = recommended?.let { app.modelCatalog.tightWarning(it) },
        noModelReason = catalog?.let { c -> app.modelCatalog.smallest(c)?.let { app.modelCatalog.incompatibilityReason(it) } }
            ?: (catalogState as? CatalogState.Failed)?.message,
        download = download,
        installedModels = models.size,
        loadedModel = ui.value.loadedModel,
        capability = ui.value.capability,
        calibrating = ui.value.calibrating,
        profile = ui.value.deviceProfile,
        profiling = ui.value.profiling,
        profilingStep = ui.value.profilingStep,
    )

    // While the scanner is open the onboarding screen is not composed; the step survives because
    // it is saveable state held here.
    if (scannerOuvert.value) {
        ScannerDuCode(scannerOuvert, code)
        return
    }
    // Steps are indexed by ordinal: onNext on the last step and onBack on the first leave the step
    // unchanged.
    val etapes = OnboardingStep.entries
    OnboardingScreen(
        step = step.value,
        facts = facts,
        onNext = { step.value = etapes[minOf(step.value.ordinal + 1, etapes.lastIndex)] },
        onBack = { step.value = etapes[maxOf(step.value.ordinal - 1, 0)] },
        onSaveToken = { scope.launch { saveNatsToken(app, it) } },
        enrollState = etat,
        codeCorps = code.value,
        onCodeCorps = { code.value = it },
        onEnroll = { scope.launch { app.enrollWithCode(code) } },
        onScan = { scannerOuvert.value = true },
        onProfile = onProfile,
        // Le transfert part ; l'étape suivante en montre l'avancement.
        onDownload = { modele ->
            telecharger(modele)
            step.value = OnboardingStep.TELECHARGEMENT
        },
        // Le catalogue est dans l'onglet Réglages : la mise en route s'arrête là.
        onOpenModels = {
            tab.value = Tab.SETTINGS
            scope.launch { completeOnboarding(app) }
        },
        // « Voir l’état du nœud » mène à l'onglet Donné ; Passer et Terminer aussi.
        onFinish = {
            tab.value = Tab.STATUS
            scope.launch { app.markOnboardingDone() }
        },
    )
}

/** Le scanner de QR code, pour la mise en route comme pour la feuille : le code lu remplit [code]. */
@Composable
internal fun ScannerDuCode(ouvert: MutableState<Boolean>, code: MutableState<String>) {
    // Back closes the scanner and leaves the code unchanged.
    BackHandler { ouvert.value = false }
    // The scanner closes after any read; text that depuisTexte rejects leaves the previous code in
    // place.
    QrScannerScreen(
        onCode = { lu ->
            EnrollCode.depuisTexte(lu)?.let { code.value = it }
            ouvert.value = false
        },
        onClose = { ouvert.value = false },
    )
}
