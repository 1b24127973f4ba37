package space.lorleno.clusternode.enroll

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import space.lorleno.clusternode.data.DeviceNaming
import space.lorleno.clusternode.data.NodeSettingsRepository
import space.lorleno.clusternode.service.NodeService

/**
 * Machine d'états du lancement + consommation du code d'entrant.
 *
 * Le code reste en mémoire jusqu'au lancement réussi : [codeEntrant] n'est
 * consommé qu'au succès, ce qui permet de réessayer [enroller] avec le même
 * code après un échec.
 */
class EnrollmentManager(
    private val context: Context,
    private val settingsRepo: NodeSettingsRepository,
    private val api: EnrollmentApi = EnrollmentApi(),
) {
    private val _state = MutableStateFlow<EnrollState>(EnrollState.Repos)
    val state: StateFlow<EnrollState> = _state.asStateFlow()

    /** Code d'entrant en attente, consommé au succès du lancement. */
    private val _codeEntrant = MutableStateFlow<String?>(null)
    val codeEntrant: StateFlow<String?> = _codeEntrant.asStateFlow()

    fun deposerCodeEntrant(corps: String) {
        // This overwrites any code already pending, so the last deposit wins.
        _codeEntrant.value = corps
    }

    /**
     * Consomme le code (côté mémoire). Idempotent : no-op si aucun code
     * n'est en main.
     */
    fun consommerCodeEntrant() {
        _codeEntrant.value = null
    }

    /**
     * Efface un échec (jamais un [EnrollState.EnCours]) pour repartir de
     * l'état `Repos`.
     */
    fun oublierEchec() {
        if (_state.value !is EnrollState.EnCours) _state.value = EnrollState.Repos
    }

    /** Lance `enroll` puis démarre le service. `corps` = code saisi/scanné. */
    suspend fun enroller(corps: String) {
        // Une seule tentative à la fois.
        if (_state.value is EnrollState.EnCours) return
        _state.value = EnrollState.EnCours
        // Quelle que soit l'issue (y compris une annulation), l'état ne reste
        // jamais bloqué sur EnCours.
        try {
            echanger(corps)
        } finally {
            // Only EnCours is reset here, so a Reussi or Echec set by echanger stays visible. An
            // exception or a cancellation would otherwise leave EnCours stuck and block every
            // later attempt.
            if (_state.value is EnrollState.EnCours) _state.value = EnrollState.Repos
        }
    }

    private suspend fun echanger(corps: String) {
        // Only the first emitted settings are read, so the coordinator URL comes from the settings
        // stored before this attempt.
        val s = settingsRepo.settings.first()
        // L'entrée peut être un scan brut : l'envoi se fait toujours sous
        // forme normalisée.
        val codeNormalise = EnrollCode.formater(corps)
        when (val r = api.enroll(s.coordinatorUrl, codeNormalise)) {
            is EnrollOutcome.Reussi -> {
                // Nom renvoyé par l'API, sinon un nom proposé d'après
                // l'appareil.
                val nom = r.enrollment.nodeName?.takeIf { it.isNotBlank() }
                    ?: DeviceNaming.suggest(context)
                settingsRepo.setNodeName(nom)
                r.enrollment.ownerId?.let { settingsRepo.setOwnerId(it) }
                r.enrollment.coordinatorUrl?.let { settingsRepo.setCoordinatorUrl(it) }
                // Clé d'API renvoyée par l'enrôlement, si présente.
                r.enrollment.apiKey?.let { settingsRepo.setApiKey(it) }
                // L'URL NATS servie par l'enrôlement remplace celle en place.
                r.enrollment.natsUrl?.let { settingsRepo.setNatsUrl(it) }
                // nodeKey is always written, while the optional fields above keep their stored
                // values when the response omits them.
                settingsRepo.setNatsToken(r.enrollment.nodeKey)
                // On oublie un éventuel retrait précédent.
                settingsRepo.setRetrait(null)
                // Un échec du démarrage du service n'annule pas l'enrôlement,
                // déjà persisté.
                runCatching { NodeService.start(context) }
                // Le code n'est consommé qu'une fois accepté par le backend.
                consommerCodeEntrant()
                // Reussi is published last, so an observer reacting to it finds the settings
                // already written and the pending code cleared.
                _state.value = EnrollState.Reussi(nom)
            }
            is EnrollOutcome.Refuse ->
                _state.value = EnrollState.Echec(r.message, false, r.raison)
            is EnrollOutcome.Indisponible ->
                _state.value = EnrollState.Echec(r.message, r.pasEncore)
        }
    }
}
