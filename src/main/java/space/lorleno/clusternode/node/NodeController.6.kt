package space.lorleno.clusternode.node

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import space.lorleno.clusternode.data.CatalogState
import space.lorleno.clusternode.data.ModelCatalogRepository
import space.lorleno.clusternode.data.ModelStore
import space.lorleno.clusternode.data.NodeSettings
import space.lorleno.clusternode.data.NodeSettingsRepository
import space.lorleno.clusternode.data.Temoin
import space.lorleno.clusternode.llama.LlamaEngine
import space.lorleno.clusternode.nats.NatsLink
import space.lorleno.clusternode.profile.ModelPrediction
import space.lorleno.clusternode.protocol.DeviceProfile
import space.lorleno.clusternode.protocol.NodeCapability
import space.lorleno.clusternode.protocol.NodeState
import space.lorleno.clusternode.protocol.Protocol

class NodeController(private val context: Context) {

    private val settingsRepo = NodeSettingsRepository(context)
    private val modelStore = ModelStore(context)

    private val link = NatsLink(context, settingsRepo)
    private val engine = LlamaEngine(context)
    /** Le catalogue des modèles, s’il est disponible. */
    private val modelCatalog: ModelCatalogRepository? = ModelCatalogRepository(context)

    /** Mesure, mémorise et relit la capacité du modèle chargé. */
    private val calibrator = Calibrator(context, settingsRepo)
    /** Le rattrapage au débit : suit le débit observé des inférences. */
    private val rattrapage = RattrapageDebit(context)
    private val _ui = MutableStateFlow(NodeUiState())

    /** Réglages courants du nœud (null tant qu’ils ne sont pas chargés). */
    private var settings: NodeSettings? = null

    /** Capacité mesurée sur cet hôte. */
    @Volatile private var capability: NodeCapability? = null
    /** Garde pour ne lancer qu’UNE calibration à la fois. */
    @Volatile private var calibrating = false
    /** Le profil d’appareil enregistré, null tant qu’il n’existe pas. */
    private var deviceProfile: DeviceProfile? = null

    /** Le profil d’appareil enregistré, s’il existe. */
    private suspend fun loadProfile(): DeviceProfile? {
        // A missing profile and one that fails to decode both give null, so callers treat a
        // corrupt profile as no profile.
        val raw = settingsRepo.getDeviceProfile().first() ?: return null
        return try {
            Protocol.json.decodeFromString(DeviceProfile.serializer(), raw)
        } catch (e: Throwable) {
            null
        }
    }

    /** Lance une calibration à la demande. */
    suspend fun calibrerMaintenant() = calibrateIfNeeded(force = true)

    /**
     * Mesure le moteur embarqué sous le modèle chargé, si besoin : une mesure déjà
     * enregistrée pour la même empreinte est réutilisée, sauf avec [force].
     */
    private suspend fun calibrateIfNeeded(force: Boolean = false) {
        // Without a loaded model or the native engine, or while a calibration runs, nothing is
        // measured and the current capability stays as it is.
        val modeleId = engine.loadedModelId ?: return
        if (!engine.isNativeAvailable()) return
        if (calibrating) return

        // The fingerprint takes the model id and the backend, with "cpu" when no backend is
        // reported.
        val fingerprint = calibrator.fingerprint(modeleId, engine.loadedBackend ?: "cpu")
        val saved = calibrator.load()
        // A saved measure is reused only when not forced and its fingerprint matches; the
        // interface then gets it without a new measurement.
        if (!force && saved != null && saved.fingerprint == fingerprint) {
            capability = saved.capability
            _ui.value = _ui.value.copy(capability = capability)
            return
        }

        // The flag is set before the suspending measure, so a second call made meanwhile stops at
        // the guard above.
        calibrating = true
        _ui.value = _ui.value.copy(calibrating = true)
        setState(NodeState.LOADING)
        log(NodeEvent.Level.INFO, "Calibration de $modeleId : génération de mesure en cours…", "llama")
        notifyStateChange()

        // A model missing from the store gives a size of 0, and that 0 is also passed to the
        // profile calibration.
        val tailleOctets = modelStore.find(modeleId)?.sizeBytes ?: 0L
        val mesure = calibrator.measure(engine, tailleOctets)
        // The flag is cleared before the result is checked, so a failed measure never blocks later
        // calibrations.
        calibrating = false

        // On failure the previous capability is kept and nothing is saved.
        val record = mesure.getOrElse { e ->
            _ui.value = _ui.value.copy(calibrating = false)
            log(
                NodeEvent.Level.WARN,
                "Calibration impossible : ${e.message}. Le nœud travaille quand même, mais sans palier mesuré.",
                "llama",
            )
            // The state goes back to PAUSED when the settings say paused, otherwise IDLE.
            setState(if (settings?.paused == true) NodeState.PAUSED else NodeState.IDLE)
            notifyStateChange()
            return
        }

        // Saving first lets the next call with the same fingerprint reuse this record.
        calibrator.save(record)
        capability = record.capability
        _ui.value = _ui.value.copy(capability = capability, calibrating = false)
        // Le catalogue retient la dernière mesure.
        modelCatalog?.setCalibration(record)

        // Le profil d’appareil est recalé sur la capacité mesurée, puis on signale
        // un éventuel meilleur modèle désormais jouable.
        deviceProfile?.let { profil ->
            val enService = modelCatalog?.state?.value.let { it as? CatalogState.Ready }?.catalog
                ?.models?.firstOrNull { it.id == record.capability.model }
            // A positive catalog parameter count is used as is; otherwise it is derived from the
            // name. Null when the catalog is not Ready or lacks this model.
            val paramsB = enService
                ?.let { if (it.paramsB > 0) it.paramsB else ModelPrediction.paramsFromName(it) }
            val rafraichi = ModelPrediction.calibrate(
                profil, record.capability, tailleOctets, paramsB, enService, modelCatalog?.contextSize ?: 0,
            )
            saveProfile(rafraichi)
            proposerMieux(rafraichi, record.capability.model)
            log(
                NodeEvent.Level.INFO,
                "Rendements étalonnés : ${rafraichi.etaDecode?.let { "génération %.2f".format(it) } ?: "génération non étalonnée"}, " +
                    "${rafraichi.etaPrefill?.let { "prompt %.2f".format(it) } ?: "prompt non étalonné"}",
                "llama",
            )
        }
        log(
            NodeEvent.Level.INFO,
            "Calibration terminée : %.1f tok/s en génération, %.1f tok/s en prompt, %s".format(
                record.capability.tokPerSec,
                record.capability.promptTokPerSec,
                NodeCapability.tierLabel(record.capability.tier),
            ),
            "llama",
        )

        // Registration is only sent over a live link.
        if (link.isConnected) register() // le poste apprend la puissance sans attendre
        setState(if (settings?.paused == true) NodeState.PAUSED else NodeState.IDLE)
        notifyStateChange()
    }

    /**
     * Maintenant que la vitesse réelle est connue : si un modèle mieux noté que celui en
     * service devient jouable ici, on le note et on le signale dans le journal.
     */
    private fun proposerMieux(profil: DeviceProfile, enService: String) {
        val repo = modelCatalog ?: return
        val catalog = repo.state.value.let { it as? CatalogState.Ready }?.catalog ?: return
        val couramment = catalog.models.firstOrNull { it.id == enService }
        val meilleur = ModelPrediction.choose(
            profil, catalog.models, repo.contextSize, repo.usage, repo.modelesEcartes,
        )?.model ?: return
        if (meilleur.id == enService) return
        // The candidate must score strictly higher; a current model absent from the catalog counts
        // as 0. Example: current 70, candidate 70, no suggestion.
        if (meilleur.scoreQualite <= (couramment?.scoreQualite ?: 0)) return
        Temoin.noter("choix", "mieux", "${meilleur.id} note=${meilleur.scoreQualite} remplacerait $enService")
        log(
            NodeEvent.Level.INFO,
            "Une fois la vitesse réelle connue, ${meilleur.name} devient jouable ici et vaut mieux que celui en service. Refaire la mise en route l’installera.",
            "model",
        )
    }

    /**
     * Une inférence vient de finir : son débit réel est transmis au rattrapage et, s’il en
     * sort un verdict, on l’applique.
     */
    suspend fun noterDebitObserve(modelId: String, tokPerSec: Double, tokens: Int, finishReason: String) {
        // A null verdict means there is nothing to apply yet.
        val verdict = rattrapage.noter(modelId, tokPerSec, tokens, finishReason) ?: return
        appliquerRattrapage(verdict)
    }

    /** Efface la suggestion du rattrapage de l’état d’interface. */
    fun oublierRattrapage() { _ui.value = _ui.value.copy(rattrapage = null) }

}
