/*
 * Builds the root screen from the app's shared flows. Settings, installed models, controller
 * state, chat, contribution, update badge and catalog are collected here and passed down, and
 * NodeReadiness.of derives readiness from them on every recomposition. While the settings say
 * onboarding is not done, the onboarding screen replaces everything. Otherwise the tab content
 * sits above the tab bar, and the diagnostic and join sheets are drawn on top when their flags are
 * set. The flags are rememberSaveable, so they survive rotation, and an incoming invitation code
 * opens the join sheet already filled in.
 */
package space.lorleno.clusternode

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.launch
import space.lorleno.clusternode.data.CatalogState
import space.lorleno.clusternode.node.EvaluateurQualite
import space.lorleno.clusternode.node.NodeReadiness
import space.lorleno.clusternode.ui.EcranDiagnostic
import space.lorleno.clusternode.ui.EcranJournal
import space.lorleno.clusternode.ui.EcranRejoindre

/**
 * L'application : les trois onglets et leur barre, puis, par-dessus, les feuilles que leurs
 * drapeaux ouvrent (rejoindre un parc, avec le scanner ; le diagnostic, avec le journal).
 */
@Composable
fun NodeApp(app: ClusterNodeApp) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val controller = app.controller

    // Chat is the starting tab; rememberSaveable keeps the chosen tab across configuration
    // changes.
    val tab = rememberSaveable { mutableStateOf(Tab.CHAT) }
    // With initial = null the settings are unknown until the repository emits; the onboarding test
    // below fires only on an explicit false, so the tabs show during that first frame.
    val settings = app.settingsRepository.settings.collectAsState(initial = null)
    val models = app.modelStore.models.collectAsState()
    val ui = controller.ui.collectAsState()
    val chatUi = app.chat.ui.collectAsState()
    val contribution = app.settingsRepository.contribution.collectAsState(initial = null)
    val updateBadge = app.updates.badge.collectAsState()
    val catalogState by app.modelCatalog.state.collectAsState()
    // Loading and failed states both give a null catalog, which the sheets treat as an empty list
    // of entries.
    val catalog = (catalogState as? CatalogState.Ready)?.catalog
    val readiness = NodeReadiness.of(
        settings.value,
        ui.value.linkState,
        controller.engine.isNativeAvailable,
        models.value.size,
        ui.value.loadedModel,
        ui.value.state,
    )

    // Les drapeaux des feuilles.
    val codeAutomatique = rememberSaveable { mutableStateOf(false) }
    val enrollOpen = rememberSaveable { mutableStateOf(false) }
    val diagnosticOuvert = rememberSaveable { mutableStateOf(false) }
    val scannerOuvert = rememberSaveable { mutableStateOf(false) }
    val journalOuvert = rememberSaveable { mutableStateOf(false) }
    // The code text is shared by the join sheet, the scanner and the onboarding screen, so a
    // scanned or linked code appears in whichever one is open.
    val code = rememberSaveable { mutableStateOf("") }

    // Keyed on Unit, each load runs once when NodeApp enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { app.chat.load() }
    LaunchedEffect(Unit) { app.modelCatalog.load() }

    // Un lien d'invitation reçu : la feuille s'ouvre avec son code déjà en place.
    val codeEntrant by app.enrollment.codeEntrant.collectAsState()
    // The effect reruns only when the incoming code changes; a null value leaves the flags and the
    // typed code untouched.
    LaunchedEffect(codeEntrant) {
        codeEntrant?.let {
            code.value = it
            codeAutomatique.value = true
            enrollOpen.value = true
        }
    }

    // La mise en route (le premier jour) : tant qu'elle n'est pas faite, son écran passe devant
    // les onglets.
    if (settings.value?.onboardingDone == false) {
        // The early return skips the tabs and sheets, but the effects above are already
        // registered, so a link code still lands in code for the onboarding screen.
        NodeAppOnboarding(app, code, tab)
        return
    }

    // The returned function renders one tab; AnimatedContent calls it with its own scope and the
    // target tab.
    val corps = NodeAppTabContent(
        app, scope, Modifier.fillMaxSize(), readiness, tab, settings, models, controller,
        codeAutomatique, enrollOpen, catalog, diagnosticOuvert, chatUi, ui, contribution, updateBadge,
    )
    Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).statusBarsPadding()) {
        Column(Modifier.fillMaxSize()) {
            // weight(1f) gives the content all the height the tab bar leaves.
            Box(Modifier.weight(1f).fillMaxWidth()) {
                AnimatedContent(targetState = tab.value, label = "onglet") { onglet -> corps(this, onglet) }
            }
            NodeAppTabBarContent(tab, updateBadge)()
        }

        // Drawn after the column inside the Box, the diagnostic sheet covers the tabs.
        if (diagnosticOuvert.value) {
            // One evaluator is kept while the sheet stays open; closing the sheet drops it from
            // composition, so reopening creates a new one.
            val qualite = remember { EvaluateurQualite(controller, app) }
            val evaluation by qualite.etat.collectAsState()
            // The journal replaces the diagnostic instead of stacking on it: its back handler
            // returns to the diagnostic, and the diagnostic's back handler returns to the tabs.
            if (journalOuvert.value) {
                BackHandler { journalOuvert.value = false }
                val evenements by controller.events.collectAsState()
                EcranJournal(
                    evenements = evenements,
                    generationEnCours = ui.value.currentGeneration,
                    onFermer = { journalOuvert.value = false },
                )
            } else {
                BackHandler { diagnosticOuvert.value = false }
                // Most callbacks launch suspend helpers on the composition scope, which is
                // cancelled when NodeApp leaves composition; downloads and quality evaluation run
                // on app.transferScope instead. The evaluation's quant is looked up in the catalog
                // by the loaded model id and is empty when there is no match. Redoing onboarding
                // sets the flag to false, so the next settings emission switches NodeApp back to
                // the onboarding screen.
                EcranDiagnostic(
                    settings = settings.value,
                    modelesInstalles = models.value,
                    modeleActif = ui.value.loadedModel,
                    catalogue = catalog?.models.orEmpty().map { it to app.modelCatalog.prediction(it) },
                    profile = ui.value.deviceProfile,
                    mesureEnCours = ui.value.profiling,
                    evaluation = evaluation,
                    idEvaluation = ui.value.loadedModel,
                    onJournal = { journalOuvert.value = true },
                    onMesurer = { approfondie -> scope.launch { profileAndCalibrate(controller, approfondie, ui) } },
                    onRefaireMiseEnRoute = {
                        scope.launch { app.settingsRepository.setOnboardingDone(false) }
                        diagnosticOuvert.value = false
                    },
                    onEvaluer = {
                        val modele = ui.value.loadedModel
                        qualite.lancer(app.transferScope, modele, catalog?.models?.firstOrNull { it.id == modele }?.quant.orEmpty())
                    },
                    onArreterEvaluation = { qualite.arreter() },
                    onPartagerEvaluation = { chemin -> EvaluateurQualite.partager(context, chemin) },
                    onChoisirModele = { id -> scope.launch { chooseModel(controller, id) } },
                    onTelecharger = { modele ->
                        catalog?.let { CatalogModelAction(it, modele, app, ui, controller, app.transferScope)() }
                    },
                    onSupprimerModele = { id -> scope.launch { deleteModel(app, id, controller, settings) } },
                    onReproposer = { scope.launch { resumeAllModels(app) } },
                    onNatsUrl = { scope.launch { saveNatsUrl(app, it) } },
                    onToken = { scope.launch { saveNatsToken(app, it) } },
                    onCoordinatorUrl = { scope.launch { saveCoordinatorUrl(app, it) } },
                    onApiKey = { scope.launch { saveApiKey(app, it) } },
                    onOwnerId = { scope.launch { saveOwnerId(app, it) } },
                    onRequireCharging = { scope.launch { saveRequireCharging(app, it) } },
                    onAllowMobile = { scope.launch { saveAllowMobileData(app, it) } },
                    onAllowScreenOn = { scope.launch { saveAllowWhenScreenOn(app, it) } },
                    modeTemoin = settings.value?.temoin ?: false,
                    onTemoin = { scope.launch { saveTemoin(app, it) } },
                    onFermer = { diagnosticOuvert.value = false },
                    modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background),
                )
            }
        }

        // Drawn last, the join sheet sits above the diagnostic when both flags are set.
        if (enrollOpen.value) {
            val etat by app.enrollment.state.collectAsState()
            // The scanner takes the form's place; ScannerDuCode writes the decoded code into the
            // same state and clears scannerOuvert itself.
            if (scannerOuvert.value) {
                ScannerDuCode(scannerOuvert, code)
            } else {
                BackHandler { enrollOpen.value = false }
                // inviter is true once a non-blank NATS token is stored, and the note about the
                // invitation shows only when a link filled the code.
                EcranRejoindre(
                    etat = etat,
                    code = code.value,
                    inviter = !settings.value?.natsToken.isNullOrBlank(),
                    texte = if (codeAutomatique.value) "L’invitation a apporté son code." else null,
                    onCode = { code.value = it },
                    onValider = {
                        scope.launch {
                            // enrollWithCode receives the state holder, not its text; the link's
                            // code is cleared only after that call returns.
                            app.enrollWithCode(code)
                            app.enrollment.consommerCodeEntrant()
                        }
                    },
                    onScanner = { scannerOuvert.value = true },
                    onFermer = { enrollOpen.value = false },
                )
            }
        }
    }
}
