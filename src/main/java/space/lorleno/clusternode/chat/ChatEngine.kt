package space.lorleno.clusternode.chat

import android.net.Uri
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import space.lorleno.clusternode.data.LocalModel
import space.lorleno.clusternode.data.ModelStore
import space.lorleno.clusternode.data.NodeSettings
import space.lorleno.clusternode.data.NodeSettingsRepository
import space.lorleno.clusternode.data.Temoin
import space.lorleno.clusternode.node.NodeController
import space.lorleno.clusternode.node.NodeEvent
import space.lorleno.clusternode.node.NodeUiState
import space.lorleno.clusternode.protocol.ChatMessage
import space.lorleno.clusternode.protocol.ContentPart
import space.lorleno.clusternode.protocol.JobParams
import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException

/**
 * Parler : le fil, son cycle de vie, et la décision de routage.
 *
 * Routage, dans cet ordre :
 *  1. un modèle local prêt, contexte suffisant, pas au-dessus du seuil thermique → génération
 *     sur place ;
 *  2. sinon, si une adresse de coordinateur et une clé d'API sont réglées → approbation, puis
 *     envoi au parc ;
 *  3. sinon, l'écran affiche la raison et l'action à faire.
 */
class ChatEngine(
    private val controller: NodeController,
    private val settingsRepo: NodeSettingsRepository,
    private val modelStore: ModelStore,
    private val store: ConversationStore,
    val media: ChatMedia,
    private val api: ClusterChatApi = ClusterChatApi(),
) {

    private val _ui = MutableStateFlow(ChatUiState())
    val ui: StateFlow<ChatUiState> = _ui.asStateFlow()

    private val io = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Portée de la génération elle-même, séparée de `io`. */
    private val work = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** Texte en attente d'approbation du parc, le temps que l'utilisateur réponde. */
    private var enAttente: String? = null

    private var running: Job? = null

    private fun journal(level: NodeEvent.Level, message: String) {
        controller.log(level, message, "chat")
    }

    /**
     * Rejoue sur le second modèle la question qui précède une réponse, sans recopier le fil.
     *
     * Si le modèle manque et que l'appareil est sur le réseau mobile, on demande d'abord
     * confirmation avant de le télécharger.
     */
    fun mieuxRepondre(turnId: String) {
        if (_ui.value.busy || _ui.value.mieuxEnCours) return
        val cible = _ui.value.meilleur ?: return
        if (_ui.value.batterieBasse) return

        // A missing model is downloaded straight away except on the mobile network. There the turn
        // is parked until `confirmerReseau` or `annulerReseau` is called.
        if (!cible.present && controller.ui.value.snapshot?.network == "cellular") {
            mieuxAttente = turnId
            _ui.value = _ui.value.copy(confirmationReseau = cible)
            return
        }
        engager(turnId, cible)
    }

    /** Tour dont le second modèle attend la confirmation d'un téléchargement sur réseau mobile. */
    private var mieuxAttente: String? = null

    /** L'utilisateur accepte le téléchargement sur réseau mobile : on engage le second modèle. */
    fun confirmerReseau() {
        // A confirmation needs both the parked turn and the chosen model. If either is missing,
        // nothing happens.
        val turnId = mieuxAttente ?: return
        val cible = _ui.value.confirmationReseau ?: return
        mieuxAttente = null
        _ui.value = _ui.value.copy(confirmationReseau = null)
        engager(turnId, cible)
    }

    fun annulerReseau() {
        mieuxAttente = null
        _ui.value = _ui.value.copy(confirmationReseau = null)
    }

    private fun engager(turnId: String, cible: ModeleMeilleur) {
        val turns = _ui.value.turns
        val index = turns.indexOfFirst { it.id == turnId }
        // The turn may have left the thread, for example after `effacer` or trimming to 200 turns.
        // In that case nothing is replayed.
        if (index < 0) return
        // La question, c'est le message utilisateur qui précède : on n'inclut pas celui-ci.
        val question = turns.take(index).lastOrNull { it.role == TurnRole.USER } ?: return
        // The history sent to the model is cut just after the question, so the answer being
        // replaced is never shown to the second model. For example, a question at index 4 gives a
        // cut of 5.
        val coupeAttendue = turns.indexOf(question) + 1

        mieux = work.launch {
            val mesure = System.currentTimeMillis()
            _ui.value = _ui.value.copy(mieuxEnCours = true, mieuxRefus = null)
            try {
                // `telecharger` has already shown the reason when it returns false. Leaving here
                // still runs the `finally` block.
                if (!cible.present && !telecharger(cible)) return@launch
                Temoin.noter("Parler", "mieux répondre", cible.id)
                controller.log(
                    NodeEvent.Level.INFO,
                    "Second modèle demandé sur une réponse : bascule vers ${cible.id}",
                    "chat",
                )
                // A non-null cut makes `lancer` skip adding a new user turn. The question is
                // replayed where it already sits in the thread.
                lancer(question.text, Routage.Local(cible.id, chargementRequis = true), coupeAttendue, question.images)
                // On attend la fin de la génération pour mesurer la durée de la bascule.
                running?.join()
                Temoin.noter("Parler", "bascule", "${cible.id} ${System.currentTimeMillis() - mesure} ms")
            } finally {
                // This also runs on cancellation or a failed download, so the flag and the
                // progress bar are always cleared.
                _ui.value = _ui.value.copy(mieuxEnCours = false, mieuxTelechargement = null)
                mieux = null
            }
        }
    }

    private var mieux: Job? = null

    /** Stoppe le téléchargement du second modèle. La réponse rapide reste telle quelle. */
    fun annulerMieux() {
        mieux?.cancel()
        mieux = null
        _ui.value = _ui.value.copy(mieuxEnCours = false, mieuxTelechargement = null)
    }

    /** Force la cible des prochains messages, ou s'en remet au routage ([RouteChoice.AUTO]). */
    fun setChoice(choice: RouteChoice) {
        _ui.value = _ui.value.copy(choice = choice)
    }

    fun oublierRefus() {
        _ui.value = _ui.value.copy(mieuxRefus = null)
    }

    /** Recharge le modèle rapide quand un autre modèle est chargé. */
    fun revenirAuRapide() {
        if (_ui.value.busy || _ui.value.mieuxEnCours) return
        val rapide = _ui.value.rapide ?: return
        // The fast model is already loaded, so there is nothing to reload.
        if (rapide == controller.ui.value.loadedModel) return
        work.launch {
            val mesure = System.currentTimeMillis()
            _ui.value = _ui.value.copy(note = "Retour au modèle rapide…")
            val ok = controller.withLocalChatPriority { controller.loadModel(rapide) }
            _ui.value = _ui.value.copy(note = null)
            Temoin.noter("Parler", "retour rapide", "$rapide ${System.currentTimeMillis() - mesure} ms")
            if (!ok) {
                controller.log(
                    NodeEvent.Level.WARN,
                    "Retour au modèle rapide impossible : $rapide",
                    "chat",
                )
            }
        }
    }

    private suspend fun telecharger(cible: ModeleMeilleur): Boolean {
        if (cible.url.isBlank()) {
            _ui.value = _ui.value.copy(
                mieuxRefus = "Ce modèle n’a plus d’adresse de téléchargement.",
            )
            return false
        }
        Temoin.noter("Parler", "téléchargement second modèle", cible.id)
        _ui.value = _ui.value.copy(
            mieuxTelechargement = TelechargementMieux(cible.nom, 0f, 0L, cible.octets),
        )
        // Collecting the download progress never finishes by itself, so it runs in its own job and
        // is cancelled once `downloadModel` returns or throws.
        val suivi = work.launch {
            modelStore.download.collect { state ->
                // Null states and downloads of other models are ignored so they never overwrite this
                // model's progress.
                if (state == null || state.modelId != cible.id) return@collect
                // A non-positive totalBytes falls back to cible.octets.
                _ui.value = _ui.value.copy(
                    mieuxTelechargement = TelechargementMieux(
                        nom = cible.nom,
                        fraction = state.fraction,
                        octetsFaits = state.downloadedBytes,
                        octetsTotal = state.totalBytes.takeIf { it > 0 } ?: cible.octets,
                    ),
                )
            }
        }
        val resultat = try { modelStore.downloadModel(cible.id, cible.url, cible.octets) } finally { suivi.cancel() }
        _ui.value = _ui.value.copy(mieuxTelechargement = null)
        if (resultat.isSuccess) {
            // The model list is refreshed so the new model shows as present.
            modelStore.refresh()
            return true
        }
        controller.log(
            NodeEvent.Level.WARN,
            "Second modèle : téléchargement interrompu (${cible.id})",
            "chat",
        )
        _ui.value = _ui.value.copy(
            mieuxRefus = "Le téléchargement s’est arrêté. La réponse est toujours là.",
        )
        return false
    }

    suspend fun load() {
        // Loading happens only once. Later calls keep the current thread.
        if (_ui.value.loaded) return
        _ui.value = _ui.value.copy(turns = store.load(), loaded = true)
        media.watch()
        veiller()
    }

    private fun veiller() {
        // The watchers are started only once, whatever the number of calls.
        if (veille != null) return
        veille = work.launch {
            launch {
                controller.ui.collect { n ->
                    _ui.update { it.copy(
                        batterieBasse = batterieBasse(n),
                        surLeMeilleur = it.meilleur != null && n.loadedModel == it.meilleur.id,
                    ) }
                }
            }
            launch {
                // `meilleur` depends on both the settings and the model list, so it is
                // recomputed when either changes; this reruns once a download lands.
                combine(settingsRepo.settings, modelStore.models) { s, modeles -> s to modeles }
                    .collect { (s, modeles) ->
                        val meilleur = modeleLePlusPuissant(s, modeles)
                        // surLeMeilleur is also set by the node watcher, so whichever flow emits
                        // last stays correct.
                        _ui.update { it.copy(
                            rapide = modeleLePlusRapide(s),
                            meilleur = meilleur,
                            surLeMeilleur = meilleur != null && controller.ui.value.loadedModel == meilleur.id,
                        ) }
                    }
            }
        }
    }

    private var veille: Job? = null

    /** Batterie basse : sans relevé ou en charge, jamais. 19 % le signale, 20 % non. */
    private fun batterieBasse(node: NodeUiState): Boolean {
        val snap = node.snapshot
        return snap != null && !snap.charging && snap.batteryPct < NodeSettings.BATTERIE_MIEUX_PCT
    }

    /** Le modèle rapide : celui choisi dans les réglages. */
    private fun modeleLePlusRapide(s: NodeSettings): String? = s.selectedModelId

    /** Le modèle recommandé pour cet appareil (réglages), et s'il est déjà là. */
    private fun modeleLePlusPuissant(s: NodeSettings, locaux: List<LocalModel>): ModeleMeilleur? {
        val id = s.meilleurModelId?.takeIf { it.isNotBlank() }
        // A null or blank id means no recommendation, and a blank name falls back to the id.
        return id?.let {
            ModeleMeilleur(
                id = it,
                nom = s.meilleurModelNom.ifBlank { it },
                octets = s.meilleurModelOctets,
                url = s.meilleurModelUrl,
                present = locaux.any { l -> l.id == it },
            )
        }
    }

    /** Décide où va cette conversation. */
    suspend fun router(texte: String, avecImages: Boolean = false): Routage {
        val reglages = settingsRepo.settings.first()
        val node = controller.ui.value
        val modeles = modelStore.models.value
        // Model choice order: the loaded model, then the selected model if it is still installed,
        // then the first installed model.
        val modele = node.loadedModel
            ?: reglages.selectedModelId?.takeIf { id -> modeles.any { it.id == id } }
            ?: modeles.firstOrNull()?.id
        // A non-positive size from the engine means none is known, so the size from the settings
        // is used.
        val contexte = controller.engine.contextSize().takeIf { it > 0 }
            ?: reglages.contextSize
        // Example: a 700-character question counts 700 / 3.5 + 1 = 201 tokens, plus the estimate
        // for the last 20 turns, plus 512 kept for the answer.
        val tokens = estimateTokens(texte) + estimateTokens(historyText()) + RESERVE_TOKENS

        // The checks are ordered, and only the first matching reason is reported. A null reason
        // means generation can stay on the device.
        val raisonLocale: String? = when {
            !controller.engine.isNativeAvailable ->
                "Le moteur d’inférence ne s’est pas chargé sur cet appareil."
            modele == null -> "Aucun modèle n’est installé sur cet appareil."
            tokens > contexte ->
                "La conversation dépasse ce que le modèle local peut lire " +
                    "(~$tokens tokens pour un contexte de $contexte)."
            tropChaud(reglages) ->
                "L’appareil est au-dessus de son seuil thermique : générer ici le ferait chauffer davantage."
            else -> null
        }

        val identifie = reglages.ownerId.isNotBlank()
        val modeleParc = modele ?: reglages.selectedModelId ?: MODELE_PARC_DEFAUT

        // Une image ne part jamais au parc : sans modèle local capable de la lire, on refuse.
        if (avecImages) {
            // A message with images never goes to the cluster. It is either read locally or
            // refused.
            if (raisonLocale != null) return Routage.Impossible(raisonLocale, null)
            // The reason is null only when `modele` is non-null, so this holds.
            modele!!
            return if (media.visionReadyFor(modele)) {
                Routage.Local(modele, chargementRequis = node.loadedModel == null)
            } else {
                Routage.Impossible(
                    "Le modèle de cet appareil ne lit pas encore les images.",
                    action = "Installer la lecture d’images",
                )
            }
        }

        val choix = _ui.value.choice
        return when {
            choix == RouteChoice.PARC ->
                parcOuImpossible(reglages, raisonLocale ?: "Envoi au parc choisi.", identifie, modeleParc)
            raisonLocale == null || choix == RouteChoice.LOCAL && modele != null ->
                Routage.Local(modele!!, chargementRequis = node.loadedModel == null)
            else -> parcOuImpossible(reglages, raisonLocale, identifie, modeleParc)
        }
    }

    private fun parcOuImpossible(
        reglages: NodeSettings,
        local: String,
        identifie: Boolean,
        modele: String,
    ): Routage = when {
        // The coordinator address is checked before the API key, so a missing address is always
        // reported first.
        reglages.coordinatorUrl.isBlank() -> Routage.Impossible(
            "$local Et aucune adresse de coordinateur n’est réglée : la requête n’a nulle part où aller.",
            action = "Régler le coordinateur",
        )
        reglages.apiKey.isBlank() -> Routage.Impossible(
            "$local Et aucune clé d’API n’est réglée : le coordinateur refusera la requête. " +
                "Une clé d’API autorise une personne, elle n’est pas la clé de ce nœud.",
            action = "Coller une clé d’API",
        )
        else -> Routage.Parc(local, identifie, modele)
    }

    /** Vrai si la température de la batterie dépasse le seuil thermique réglé. */
    private fun tropChaud(reglages: NodeSettings): Boolean {
        // With no snapshot or no temperature reading, the device is not counted as too hot.
        val temp = controller.ui.value.snapshot?.batteryTempC ?: return false
        return temp > reglages.maxBatteryTempC
    }

    /** Envoie le texte et les images : routage, puis génération ou demande d'approbation du parc. */
    fun submit(texte: String, images: List<Uri> = emptyList()) {
        val clean = texte.trim()
        // `&&` binds tighter than `||`, so this returns when there is neither text nor an image,
        // or when a reply is already running.
        if (clean.isEmpty() && images.isEmpty() || _ui.value.busy) return
        work.launch {
            val numerisees = media.numeriser(images)
            when {
                numerisees.échouées.isNotEmpty() -> {
                    // On ne part pas à moitié : mieux vaut refuser et dire pourquoi.
                    _ui.value = _ui.value.copy(
                        mieuxRefus = media.libellé(numerisees.échouées),
                    )
                }
                else -> {
                    val route = router(clean, avecImages = numerisees.images.isNotEmpty())
                    when (route) {
                        is Routage.Local -> lancer(clean, route, images = numerisees.images)
                        is Routage.Parc -> {
                            journal(NodeEvent.Level.INFO, "Sortie vers le parc proposée (${route.raison}) — en attente du geste")
                            // Only text waits for approval. Routing never picks `Parc` when images
                            // are attached.
                            enAttente = clean
                            _ui.value = _ui.value.copy(confirmation = route)
                        }
                        is Routage.Impossible -> {
                            journal(NodeEvent.Level.WARN, "Conversation impossible : ${route.raison}")
                            _ui.value = _ui.value.copy(
                                mieuxRefus = if (route.action == null) {
                                    route.raison
                                } else {
                                    "${route.raison}\n→ ${route.action}"
                                },
                            )
                        }
                    }
                }
            }
        }
    }

    /** L'utilisateur a vu l'écriteau et dit « oui, cette fois ». L'approbation ne se mémorise pas. */
    fun confirmerParc() {
        // Both the route and the pending text are cleared before sending, so each send to the
        // cluster needs a fresh approval.
        val route = _ui.value.confirmation ?: return
        val clean = enAttente ?: return
        enAttente = null
        _ui.value = _ui.value.copy(confirmation = null)
        lancer(clean, route)
    }

    fun annulerConfirmation() {
        enAttente = null
        _ui.value = _ui.value.copy(confirmation = null)
    }

    /** Si non nul, on ne réécrit pas le fil : on régénère ce qui vient après. */
    private var coupe: Int? = null

    @OptIn(ExperimentalCoroutinesApi::class)
    private fun lancer(
        texte: String,
        route: Routage,
        depuis: Int? = null,
        images: List<String> = emptyList(),
    ) {
        when (route) {
            is Routage.Local -> journal(
                NodeEvent.Level.INFO,
                "Conversation locale : génération sur ${route.model}" +
                    (if (route.chargementRequis) " (chargement du modèle d’abord)" else ""),
            )
            is Routage.Parc -> journal(
                NodeEvent.Level.INFO,
                "Conversation envoyée au parc sur ${route.model}" +
                    (if (route.prive) " (mode privé)" else ""),
            )
            is Routage.Impossible -> Unit
        }
        // `coupe` must be set before the job starts, because `invitePourLeModele` reads it during
        // generation.
        coupe = depuis
        if (depuis == null) ajouter(tourUtilisateur(texte, images))
        _ui.value = _ui.value.copy(
            busy = true,
            streaming = "",
            streamTokens = 0,
            startedAt = System.currentTimeMillis(),
            route = if (route is Routage.Local) TurnRoute.LOCAL else TurnRoute.PARC,
            note = null,
        )
        // `running` is assigned before this returns. `annuler` and `engager` rely on that. The body
        // starts even when cancelled first, so its `catch` always closes the turn.
        running = work.launch(start = CoroutineStart.ATOMIC) {
            try {
                when (route) {
                    is Routage.Local -> genererLocal(route)
                    is Routage.Parc -> genererParc(route)
                    is Routage.Impossible -> Unit
                }
            } catch (annulation: CancellationException) {
                // Close the turn as cancelled, then rethrow so the coroutine stays cancelled.
                cloturer(true, null, route)
                throw annulation
            } finally {
                // Released on every exit, including errors and Impossible routes.
                running = null
            }
        }
    }

    suspend fun annuler() {
        // Waits until the generation has really stopped, so no turn is added after this returns.
        running?.cancelAndJoin()
        running = null
    }

    /**
     * Plafond de tokens d'une réponse locale : ce que l'appareil produit en [BUDGET_SECONDES],
     * borné entre [MIN_TOKENS] et [MAX_TOKENS]. Sans mesure de débit, [MAX_TOKENS].
     */
    private fun plafondPourCetAppareil(): Int {
        val capacite = controller.ui.value.capability ?: return MAX_TOKENS
        val tokParSec = capacite.tokPerSec
        if (tokParSec <= 0.0) return MAX_TOKENS
        // Example: 3 tok/s × 75 s = 225 tokens. 1 tok/s gives 75, raised to 180. 10 tok/s gives
        // 750, lowered to 512.
        return (tokParSec * BUDGET_SECONDES).toInt().coerceIn(MIN_TOKENS, MAX_TOKENS)
    }

    private suspend fun genererLocal(route: Routage.Local) {
        controller.withLocalChatPriority(
            { statut -> _ui.value = _ui.value.copy(note = statut) },
        ) {
            // Reload when the route requires it or another model is loaded; a failed load closes the
            // turn and stops before any generation.
            if (route.chargementRequis || controller.engine.loadedModelId != route.model) {
                _ui.value = _ui.value.copy(note = "Chargement de ${route.model}…")
                if (!controller.loadModel(route.model)) {
                    journal(NodeEvent.Level.ERROR, "Conversation locale : ${route.model} n’a pas pu être chargé")
                    cloturer(false, "Le modèle ${route.model} n’a pas pu être chargé.", route)
                    return@withLocalChatPriority
                }
            }
            // Clear the loading status so no stale phase shows once streaming starts.
            _ui.value = _ui.value.copy(note = null)

            // Lecture d'images : si une image est jointe, le projecteur doit être prêt avant de générer.
            val invite = invitePourLeModele()
            if (invite.images.isNotEmpty()) {
                _ui.value = _ui.value.copy(note = "Lecture de l’image…")
                // Without the projector the turn is closed rather than generated without the attached
                // images.
                if (controller.ensureProjector(route.model).isFailure) {
                    cloturer(false, "La lecture d’images n’a pas pu démarrer sur cet appareil.", route)
                    return@withLocalChatPriority
                }
                journal(NodeEvent.Level.INFO, "Conversation locale : ${invite.images.size} image(s) jointe(s)")
            }

            // Each chunk is appended and counted as one token, whatever its length. A cancelled job
            // (« Arrêter ») stops the engine between two tokens.
            val tache = currentCoroutineContext()[Job]
            val resultat = controller.engine.generate(invite.messages, JobParams(0.7f, plafondPourCetAppareil()), images = invite.images, shouldStop = { tache?.isActive == false }) { chunk ->
                _ui.update { it.copy(streaming = it.streaming + chunk, streamTokens = it.streamTokens + 1, note = null) }
            }
            // A tokensPerSec of zero or less is stored as null and left out of the log; failures fall
            // back to a generic message.
            resultat.fold(
                onSuccess = { o ->
                    ajouter(ChatTurn(UUID.randomUUID().toString(), TurnRole.ASSISTANT, o.content, System.currentTimeMillis(), TurnRoute.LOCAL, route.model, o.completionTokens, o.tokensPerSec.takeIf { it > 0 }))
                    journal(NodeEvent.Level.INFO, "Conversation locale terminée : ${o.completionTokens} tokens" + (o.tokensPerSec.takeIf { it > 0 }?.let { ", %.1f tok/s".format(it) } ?: ""))
                    reinitialiser()
                },
                onFailure = { e ->
                    journal(NodeEvent.Level.ERROR, "Génération locale échouée : ${e.message ?: e::class.simpleName}")
                    cloturer(false, e.message ?: "Génération impossible.", route)
                },
            )
        }
    }

    private suspend fun genererParc(route: Routage.Parc) {
        val reglages = settingsRepo.settings.first()
        _ui.value = _ui.value.copy(note = "En file d’attente du parc…")
        // Images are never sent to the cluster, so the prompt is built without them.
        val resultat = api.stream(
            reglages.coordinatorUrl,
            reglages.apiKey,
            route.model,
            invitePourLeModele(avecImages = false).messages,
            MAX_TOKENS,
            0.7f,
            route.prive,
            PARC_TIMEOUT_MS,
        ) { chunk ->
            // One fragment counts as one token; the first one clears any status phase.
            _ui.update { it.copy(streaming = it.streaming + chunk, streamTokens = it.streamTokens + 1, note = null) }
        }
        resultat.fold(
            onSuccess = { outcome ->
                ajouter(
                    ChatTurn(
                        UUID.randomUUID().toString(),
                        TurnRole.ASSISTANT,
                        outcome.content,
                        System.currentTimeMillis(),
                        TurnRoute.PARC,
                        route.model,
                        outcome.tokens.takeIf { it > 0 },
                        nodeName = outcome.nodeName,
                    ),
                )
                journal(
                    NodeEvent.Level.INFO,
                    "Conversation parc terminée : ${outcome.tokens} tokens" +
                        (outcome.nodeName?.let { ", servie par $it" } ?: ""),
                )
                reinitialiser()
            },
            onFailure = { e ->
                journal(
                    NodeEvent.Level.ERROR,
                    "Conversation parc échouée : " + (e.message ?: e::class.simpleName),
                )
                cloturer(false, e.message ?: "Le parc n’a pas répondu.", route)
            },
        )
    }

    /**
     * A failed reply still keeps the partial text, marked with its error, so nothing already
     * streamed is lost.
     */
    private fun cloturer(annule: Boolean, erreur: String?, route: Routage) {
        val brouillon = _ui.value.streaming
        ajouter(
            ChatTurn(
                UUID.randomUUID().toString(),
                TurnRole.ASSISTANT,
                brouillon,
                System.currentTimeMillis(),
                if (route is Routage.Local) TurnRoute.LOCAL else TurnRoute.PARC,
                (route as? Routage.Local)?.model ?: (route as? Routage.Parc)?.model,
                _ui.value.streamTokens.takeIf { it > 0 },
                error = erreur,
                canceled = annule,
            ),
        )
        reinitialiser()
    }

    private fun reinitialiser() {
        _ui.value = _ui.value.copy(
            busy = false, streaming = "", streamTokens = 0, startedAt = 0L, route = null, note = null,
        )
        // Clearing the cut here means the next message is added to the thread normally.
        coupe = null
    }

    private fun tourUtilisateur(texte: String, images: List<String> = emptyList()) =
        ChatTurn(
            UUID.randomUUID().toString(),
            TurnRole.USER,
            texte,
            System.currentTimeMillis(),
            images = images,
        )

    private fun ajouter(tour: ChatTurn) {
        // The thread keeps at most 200 turns. The same list is saved in the background and shown
        // on screen.
        val turns = (_ui.value.turns + tour).takeLast(ConversationStore.MAX_TURNS)
        _ui.value = _ui.value.copy(turns = turns)
        io.launch { store.save(turns) }
    }

    /** Vide le fil et jette ses pièces jointes. */
    suspend fun effacer() {
        // Generation stops first, so a running reply cannot add a turn after the thread is
        // emptied.
        annuler()
        store.clear()
        // This is called with an empty set once the store is cleared.
        media.purgeImages(emptySet())
        _ui.value = _ui.value.copy(turns = emptyList())
    }

    /** Historique renvoyé au modèle, limité aux [HISTORIQUE_TOURS] derniers tours utiles. */
    private fun invitePourLeModele(avecImages: Boolean = true): Invite {
        // During a replay, only the turns before the cut are sent.
        val apres = coupe?.let { _ui.value.turns.take(it) } ?: _ui.value.turns
        // Turns with an error are dropped, and so are blank assistant turns. A blank user turn is
        // kept, since it may carry only images.
        val pertinent = apres.filter { it.error == null && (it.text.isNotBlank() || it.role == TurnRole.USER) }
        val recents = pertinent.takeLast(HISTORIQUE_TOURS)

        // Seules les images du dernier message qui en porte sont envoyées, et seulement si tous
        // leurs fichiers existent encore.
        val enCours = if (avecImages) {
            recents.lastOrNull { it.role == TurnRole.USER && it.images.isNotEmpty() }
                ?.takeIf { it.images.none { nom -> !media.imageFile(nom).isFile } }
        } else {
            null
        }
        val octets = enCours?.images?.map { media.imageBytes(it) }.orEmpty()

        val messages = buildList {
            add(ChatMessage("system", SYSTEM_PROMPT))
            for (tour in recents) {
                val role = if (tour.role == TurnRole.USER) "user" else "assistant"
                add(
                    if (tour === enCours) {
                        ChatMessage.withParts(
                            role,
                            tour.images.map { ContentPart("image") } + ContentPart("text", tour.text),
                        )
                    } else {
                        ChatMessage(role, tour.text)
                    },
                )
            }
        }
        return Invite(messages, octets)
    }

    /**
     * Used only for the context estimate. It takes the last 20 turns as they are, without
     * filtering.
     */
    private fun historyText(): String = _ui.value.turns.takeLast(HISTORIQUE_TOURS).joinToString(" ") { it.text }

    private data class Invite(val messages: List<ChatMessage>, val images: List<ByteArray>)

    companion object {
        /** Modèle demandé au parc quand aucun n'est connu sur l'appareil ni dans les réglages. */
        const val MODELE_PARC_DEFAUT = "auto"

        const val HISTORIQUE_TOURS = 20

        /** Tokens réservés à la réponse dans l'estimation du contexte. */
        const val RESERVE_TOKENS = 512

        const val BUDGET_SECONDES = 75.0
        const val MIN_TOKENS = 180
        const val MAX_TOKENS = 512

        /** Délai accordé au parc pour répondre. */
        const val PARC_TIMEOUT_MS = 180_000L

        private const val SYSTEM_PROMPT =
            "Tu es Floky, un assistant qui tourne sur l’appareil de la personne qui te parle. " +
                "Réponds dans la langue de la question, de façon directe et brève."

        /** Estimation grossière : environ 3,5 caractères par token. */
        fun estimateTokens(text: String): Int = (text.length / 3.5).toInt() + 1
    }
}
