package space.lorleno.clusternode

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import space.lorleno.clusternode.chat.ChatUiState
import space.lorleno.clusternode.data.LocalModel
import space.lorleno.clusternode.data.ModelCatalog
import space.lorleno.clusternode.data.NodeContribution
import space.lorleno.clusternode.data.NodeSettings
import space.lorleno.clusternode.node.NodeController
import space.lorleno.clusternode.node.NodeReadiness
import space.lorleno.clusternode.node.NodeUiState
import space.lorleno.clusternode.ui.EcranDonne
import space.lorleno.clusternode.ui.EcranParler
import space.lorleno.clusternode.ui.EcranReglages

/**
 * Le corps des onglets de [NodeApp], affiché par l'`AnimatedContent` : Chat, Donné·e ou Réglages.
 */
internal class NodeAppTabContent(
    private val app: ClusterNodeApp,
    private val scope: CoroutineScope,
    private val modifier: Modifier,
    private val readiness: NodeReadiness,
    private val tab: MutableState<Tab>,
    private val settings: State<NodeSettings?>,
    private val models: State<List<LocalModel>>,
    private val controller: NodeController,
    private val codeAutomatique: MutableState<Boolean>,
    private val enrollOpen: MutableState<Boolean>,
    private val catalog: ModelCatalog?,
    private val diagnosticOuvert: MutableState<Boolean>,
    private val chatUi: State<ChatUiState>,
    private val ui: State<NodeUiState>,
    private val contribution: State<NodeContribution?>,
    private val updateBadge: State<Boolean>,
) {

    /**
     * Renders the tab passed in by AnimatedContent, not tab.value, so the outgoing tab keeps
     * drawing its own content while the transition runs.
     */
    @Composable
    operator fun invoke(animeScope: AnimatedContentScope, onglet: Tab) {
        when (onglet) {
            Tab.CHAT -> {
                // Chat state is read only in this branch, so its changes recompose this content
                // only while the Chat tab is shown.
                val chatState by chatUi
                val media = app.chat.media
                // Nom court du modèle chargé : la partie du nom de catalogue avant « · » ;
                // à défaut, l'id lui-même. null tant qu'aucun modèle n'est chargé.
                val modelLabel = ui.value.loadedModel?.let { id ->
                    catalog?.models?.firstOrNull { it.id == id }?.name
                        ?.substringBefore(" · ")?.trim()?.ifEmpty { null } ?: id
                }
                EcranParler(
                    etat = chatState,
                    media = media,
                    titre = modelLabel,
                    onEnvoyer = { texte, photos -> app.chat.submit(texte, photos) },
                    onConfirmerParc = { app.chat.confirmerParc() },
                    onAnnulerConfirmation = { app.chat.annulerConfirmation() },
                    onArreter = { scope.launch { cancelChat(app) } },
                    onEffacer = { scope.launch { clearChat(app) } },
                    onMieuxRepondre = { prompt -> app.chat.mieuxRepondre(prompt) },
                    onConfirmerReseau = { app.chat.confirmerReseau() },
                    onAnnulerReseau = { app.chat.annulerReseau() },
                    onAnnulerMieux = { app.chat.annulerMieux() },
                    onRevenirAuRapide = { app.chat.revenirAuRapide() },
                    onOublierRefus = { app.chat.oublierRefus() },
                    modifier = modifier,
                )
            }

            Tab.STATUS -> {
                val uiState by ui
                val contributionState by contribution
                // peutRejoindre is true when settings are not loaded yet (null), or
                // when natsToken is null or blank. Opening pairing first sets codeAutomatique to
                // false and clears the last enrollment failure, so the sheet opens clean.
                EcranDonne(
                    ui = uiState,
                    contribution = contributionState,
                    readiness = readiness,
                    peutRejoindre = settings.value?.natsToken.isNullOrBlank(),
                    onAction = { cible ->
                        when (cible) {
                            // The settings and models targets both lead to the Settings tab,
                            // because models are managed there.
                            NodeReadiness.ActionTarget.REGLAGES -> tab.value = Tab.SETTINGS
                            NodeReadiness.ActionTarget.MODELES -> tab.value = Tab.SETTINGS
                            // Loading runs in a coroutine on the screen's scope and gets the tab
                            // state, so it may switch tabs itself.
                            NodeReadiness.ActionTarget.CHARGER_MODELE ->
                                scope.launch { selectModelOrOpenSettings(controller, settings, models, tab) }
                            NodeReadiness.ActionTarget.REPRENDRE ->
                                scope.launch { resumeController(controller) }
                        }
                    },
                    onRejoindre = {
                        codeAutomatique.value = false
                        app.enrollment.oublierEchec()
                        enrollOpen.value = true
                    },
                    modifier = modifier,
                )
            }

            Tab.SETTINGS -> {
                val current = settings.value
                val installes = models.value
                val charge = ui.value.loadedModel
                // Each catalog model is paired with its prediction from app.modelCatalog. With no
                // catalog the list is empty; a model with no prediction is left out.
                val fit = catalog?.models.orEmpty().mapNotNull { m ->
                    app.modelCatalog.prediction(m)?.let { m to it }
                }
                // Badge de mise à jour sur les Réglages ; aucune mise à jour → pas de badge (null).
                val badge: (@Composable () -> Unit)? =
                    if (updateBadge.value) (@Composable { NodeAppSettingsSection(app)() }) else null
                // contenuSupplementaire is null when no update is flagged, so no badge is shown. Asking for a
                // new code resets the same state as pairing on the status tab.
                EcranReglages(
                    settings = current,
                    modelesInstalles = installes,
                    modelId = charge,
                    catalogue = fit,
                    version = BuildConfig.VERSION_NAME,
                    contenuSupplementaire = badge,
                    onPreter = { scope.launch { setReady(controller, it) } },
                    onRejoindre = {
                        codeAutomatique.value = false
                        app.enrollment.oublierEchec()
                        enrollOpen.value = true
                    },
                    onNom = { valeur -> scope.launch { saveNodeName(app, valeur) } },
                    onDiagnostic = { diagnosticOuvert.value = true },
                    modifier = modifier,
                )
            }
        }
    }
}
