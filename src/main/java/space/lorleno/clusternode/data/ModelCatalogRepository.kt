package space.lorleno.clusternode.data

import android.app.ActivityManager
import android.content.Context
import android.os.StatFs
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request
import space.lorleno.clusternode.node.CalibrationRecord
import space.lorleno.clusternode.profile.ModelPrediction
import space.lorleno.clusternode.protocol.DeviceProfile
import space.lorleno.clusternode.protocol.NodeCapability

/**
 * Interroge le serveur du catalogue pour la liste de modèles disponibles, et juge
 * ce que cet appareil peut porter.
 */
class ModelCatalogRepository(private val context: Context) {

    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    /**
     * Fields the server adds later are ignored instead of failing the whole decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    private val _state = MutableStateFlow<CatalogState>(CatalogState.Loading)
    val state: StateFlow<CatalogState> = _state.asStateFlow()

    // Calibration du dernier modèle chargé : débit mesuré localement.
    // Sert à estimer le débit d'un autre modèle du catalogue.
    private val _calibration = MutableStateFlow<CalibrationRecord?>(null)
    val calibration: StateFlow<CalibrationRecord?> = _calibration.asStateFlow()

    // La fiche du téléphone : la bande passante mémoire est la mesure, le reste est de quoi
    // la prédire.
    private val _deviceProfile = MutableStateFlow<DeviceProfile?>(null)
    val deviceProfile: StateFlow<DeviceProfile?> = _deviceProfile.asStateFlow()

    // La taille du cache KV dépend du contexte : c'est ce contexte qui entre dans le pronostic.
    var contextSize: Int = NodeSettings.DEFAULT_CONTEXT_SIZE
    var usage: ModelPrediction.Usage = ModelPrediction.Usage.ASSISTANT
    var modelesEcartes: Set<String> = emptySet()

    /** RAM totale de l'appareil, en Mo. */
    val totalRamMb: Long by lazy {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val info = ActivityManager.MemoryInfo()
        am.getMemoryInfo(info)
        // Bytes to MB by integer division, read once for the object's lifetime.
        info.totalMem / (1024 * 1024)
    }

    fun setCalibration(record: CalibrationRecord?) { _calibration.value = record }

    fun setDeviceProfile(profile: DeviceProfile?) { _deviceProfile.value = profile }

    /**
     * Le profil fait foi s'il mesure la bande passante — sans elle, le modèle n'a
     * littéralement rien à calculer et ne doit pas servir à recommander à l'aveugle.
     */
    private fun usableProfile(): DeviceProfile? =
        _deviceProfile.value?.takeIf { it.memBandwidthGBs != null }

    /**
     * Null whenever the profile lacks a measured bandwidth, which sends every caller to its
     * fallback path.
     */
    fun prediction(model: CatalogModel): ModelPrediction.Prediction? =
        usableProfile()?.let { ModelPrediction.predict(it, model, contextSize) }

    /**
     * Null until a calibration has been recorded.
     */
    fun getCapability(): NodeCapability? = _calibration.value?.capability

    suspend fun load(force: Boolean = false) {
        // A Ready catalog is reused unless forced. Loading and Failed always refetch.
        if (!force && _state.value is CatalogState.Ready) return
        // Set before the IO switch so observers see Loading during the network call.
        _state.value = CatalogState.Loading
        // Network, HTTP and parse failures all end as Failed with a message and are never thrown
        // to the caller.
        _state.value = withContext(Dispatchers.IO) {
            runCatching {
                val req = Request.Builder().url(CATALOG_URL).build()
                http.newCall(req).execute().use { resp ->
                    if (!resp.isSuccessful) error("HTTP ${resp.code}")
                    val body = resp.body?.string() ?: error("Réponse vide")
                    json.decodeFromString<ModelCatalog>(body).separe()
                }
            }.fold(
                onSuccess = { catalog -> CatalogState.Ready(catalog) },
                onFailure = { err -> CatalogState.Failed(err.message ?: "Catalogue injoignable") },
            )
        }
    }

    /**
     * La question que l'écran pose à chaque modèle : « faut-il l'écarter ? ».
     * Seul le verdict Non l'écarte.
     */
    fun isCompatible(model: CatalogModel): Boolean = verdict(model) !is Verdict.Non

    /**
     * Mémoire mobilisée : les poids, plus une réserve fixe pour le contexte et le moteur.
     */
    private fun requiredMb(model: CatalogModel): Long =
        model.sizeBytes / (1024 * 1024) + overheadMb()

    /**
     * Fixed reserve used only by the fallback path. The prediction computes its own memory figure.
     */
    private fun overheadMb(): Long = 320

    fun verdict(model: CatalogModel): Verdict {
        // Truncated to whole MB: 4_500_000_000 bytes gives 4291 MB.
        val fileMb = model.sizeBytes / (1024 * 1024)

        // Quand le pronostic a les moyens de son calcul — une fiche avec la bande passante
        // mesurée — c'est lui qui tranche seul. Sinon, le garde-fou mémoire naïf
        // ci-dessous fait foi.
        prediction(model)?.let { pred ->
            val freeMb = freeStorageMb()
            // A free space of 0 means StatFs failed, so the storage check is skipped rather than
            // rejecting the model. The range excludes fileMb, so free space exactly equal to the
            // file size passes.
            if (model.sizeBytes > 0 && freeMb in 1 until fileMb) {
                return Verdict.Non(
                    "Il faut $fileMb\u202fMo de libre sur l\u2019appareil, " +
                        "il en reste $freeMb\u202fMo. Supprimer un mod\u00e8le d\u00e9j\u00e0 " +
                        "pr\u00e9sent lib\u00e8re la place.",
                )
            }
            // A failed fit does not stop the storage check above, which always runs first.
            if (!pred.fits) {
                val needed = pred.memoryRequiredMB
                // Integer arithmetic: 8000 MB total gives a 7200 MB ceiling. Above it the model
                // cannot load at all. Below it, or with no figure, a misfit is only Juste.
                val ceiling = totalRamMb * 9 / 10
                return if (needed != null && needed > ceiling) {
                    Verdict.Non(
                        "Ce mod\u00e8le demande environ $needed\u202fMo (poids, cache KV " +
                            "\u00e0 $contextSize tokens et moteur) et cet appareil n\u2019a " +
                            "que $totalRamMb\u202fMo au total. Il ne se chargerait pas.",
                    )
                } else {
                    Verdict.Juste(
                        (pred.reason ?: "Au-dessus de la marge s\u00fbre de m\u00e9moire.") +
                            " Les poids sont mapp\u00e9s : il tournera, mais le syst\u00e8me " +
                            "relira le fichier en continu et pourra fermer d\u2019autres " +
                            "applications.",
                    )
                }
            }
            // Ce que le matériel fait une fois qu'il a chauffé, comparé au plancher de
            // l'usage : qu'un modèle se charge ne dit pas qu'on peut vivre avec lui.
            val decodeAprès = pred.decodeSustainedTokPerSec
            // A missing sustained rate never lowers the verdict. Only a known rate under the usage
            // floor does.
            if (decodeAprès != null && decodeAprès < usage.floorTokPerSec) {
                return Verdict.Juste(
                    "D\u00e9bit pr\u00e9dit apr\u00e8s \u00e9chauffement : " +
                        "%.1f tok/s, sous le plancher de %.0f ".format(
                            Locale.FRANCE,
                            decodeAprès,
                            usage.floorTokPerSec,
                        ) +
                        "tok/s de l\u2019usage ${usage.label}. Il tournera, mais " +
                        "l\u2019attente sera le sujet.",
                )
            }
            return Verdict.Ok
        }

        val free = freeStorageMb()
        // Same storage rule as the predicted path: 0 free means unknown and is not a refusal, and
        // a model of unknown size (0 bytes) is never refused here.
        if (model.sizeBytes > 0 && free > 0 && free < fileMb) {
            return Verdict.Non(
                "Il faut $fileMb\u202fMo de libre sur le t\u00e9l\u00e9phone, " +
                    "il en reste $free\u202fMo. Supprimer un mod\u00e8le d\u00e9j\u00e0 pr\u00e9sent " +
                    "lib\u00e8re la place.",
            )
        }
        // Worked example: a 4096 MB file needs 4096 + 320 = 4416 MB.
        requiredMb(model).let { required ->
        // On n'écarte que ce qui dépasse 90 % de la RAM totale.
            if (required > totalRamMb * 9 / 10) {
                return Verdict.Non(
                    "Ce mod\u00e8le demande environ $required\u202fMo en m\u00e9moire " +
                        "($fileMb\u202fMo de fichier plus le contexte) et cet appareil " +
                        "n\u2019a que $totalRamMb\u202fMo au total. Il ne se chargerait pas.",
                )
            }
        // Au-delà de la mémoire disponible, le modèle tourne en mappant le fichier du
        // disque à la demande : ce n'est pas un "non", c'est un "lentement".
            val available = availableRamMb()
            // availableRamMb returns 0 when the read fails, and that case is skipped rather than
            // treated as full memory.
            if (available > 0 && required > available) {
                return Verdict.Juste(
                    "Ce mod\u00e8le demande environ $required\u202fMo alors " +
                        "qu\u2019il n\u2019y a que $available\u202fMo de m\u00e9moire libre en ce " +
                        "moment. Il fonctionnera, mais le syst\u00e8me devra relire le fichier " +
                        "en permanence : nettement plus lent, et l\u2019appareil pourra " +
                        "fermer d\u2019autres applications.",
                )
            }
        }
        return Verdict.Ok
    }

    /**
     * Returns 0 on any failure, and callers read 0 as unknown.
     */
    private fun availableRamMb(): Long = runCatching {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val info = ActivityManager.MemoryInfo()
        am.getMemoryInfo(info)
        info.availMem / (1024 * 1024)
    }.getOrDefault(0L)

    /**
     * La RAM conseillée dit si ça tourne confortablement, pas si ça tient. Ce texte
     * signale un appareil sous la RAM conseillée quand le verdict reste Ok.
     */
    fun advisory(model: CatalogModel): String? {
        // Only a device below the catalog's advised RAM gets this text. A Juste or Non verdict
        // already carries its own explanation, so it returns null then.
        if (model.minRamMb <= totalRamMb) return null
        val verdict = verdict(model)
        if (verdict !is Verdict.Ok) return null
        return "Le catalogue conseille ${model.minRamMb}\u202fMo de RAM et cet " +
            "appareil en a $totalRamMb. Le fichier tient quand m\u00eame : \u00e0 essayer, " +
            "en sachant que ce sera lent."
    }

    /**
     * Measured on the app's files directory, where models are stored. 0 on failure means unknown.
     */
    private fun freeStorageMb(): Long = runCatching {
        StatFs(context.filesDir.absolutePath).availableBytes / (1024 * 1024)
    }.getOrDefault(0L)

    /**
     * Débit attendu en tokens/s pour un modèle non mesuré sur ce matériel.
     *
     * Estimation linéaire depuis le dernier modèle chargé :
     *   debit_estimé = debit_mesuré × (taille_mesuré / taille_cible)
     *
     * Retourne null si aucune calibration n'existe encore.
     */
    fun estimatedTokPerSec(model: CatalogModel): Double? {
        val cal = _calibration.value ?: return null
        // Non-positive sizes would divide by zero or flip the sign of the ratio, so no estimate is
        // given.
        if (cal.modelSizeBytes <= 0L || model.sizeBytes <= 0L) return null

        // Le modèle même de la calibration : on lit son vrai débit, pas une interpolation.
        if (model.id == cal.capability.model) return cal.capability.tokPerSec

        // Linear in inverse size. For example, calibration on a 2000 MB model at 10 tok/s predicts
        // 5 tok/s for a 4000 MB model.
        val ratio = cal.modelSizeBytes.toDouble() / model.sizeBytes
        return cal.capability.tokPerSec * ratio
    }

    /**
     * Le débit en une ligne pour la fiche du modèle. Le « soutenus » n'apparaît que là
     * où la chauffe change vraiment le chiffre.
     */
    fun estimateLabel(model: CatalogModel): String? {
        val pred = prediction(model)
        val sustained = pred?.decodeSustainedTokPerSec
        if (sustained != null) {
            val cold = pred.decodeTokPerSec
            // The cold figure appears only when warming costs more than 0.3 tok/s. Example: 6.0
            // cold and 5.5 sustained show both, while 5.8 and 5.6 show "prédits".
            val froid = if (cold != null && cold - sustained > 0.3) {
                " soutenus (%.1f \u00e0 froid)".format(Locale.FRANCE, cold)
            } else {
                " pr\u00e9dits"
            }
            return "%.1f tok/s".format(Locale.FRANCE, sustained) + froid
        }
        // With no sustained prediction, the label falls back to the calibration estimate, and null
        // means no calibration exists.
        val tps = estimatedTokPerSec(model) ?: return null
        return if (model.id == _calibration.value?.capability?.model) {
            "%.1f tok/s mesur\u00e9s sur cet appareil".format(Locale.FRANCE, tps)
        } else {
            "~%.1f tok/s attendus d\u2019apr\u00e8s la mesure".format(Locale.FRANCE, tps)
        }
    }

    /**
     * Choisit un modèle par défaut à la première utilisation.
     *
     * Avec une fiche mesurée : le pronostic décide, contre le plancher de l'usage et
     * hors des modèles écartés.
     *
     * À défaut : parmi les modèles confortables, le mieux noté — avec une calibration,
     * parmi ceux estimés à 4 tok/s au moins, sinon le plus rapide ; sans calibration,
     * selon le rang du catalogue, puis le plus gros.
     */
    fun recommended(catalog: ModelCatalog): CatalogModel? {
        usableProfile()?.let { profil ->
            val retenu = ModelPrediction.choose(
                profil, catalog.models, contextSize, usage, modelesEcartes,
            )
            // The log is written before the null check, so a failed prediction choice is still
            // recorded before falling back.
            raconterLeChoix(profil, catalog, retenu?.model)
            // When the prediction picks nothing, control falls through to the size-and-verdict
            // heuristic below.
            if (retenu != null) return retenu.model
        }

        // Exclusions are dropped when they would exclude every model, so a fully excluded catalog
        // still yields a choice.
        val eligibles = catalog.models
            .filter { it.id !in modelesEcartes }
            .ifEmpty { catalog.models }
            .filter { isCompatible(it) }
        if (eligibles.isEmpty()) return null
        val comfortable = eligibles.filter { verdict(it) is Verdict.Ok }
        // With nothing comfortable, the lightest compatible model is the least risky choice.
        if (comfortable.isEmpty()) return eligibles.minByOrNull { it.sizeBytes }

        val mesure = _calibration.value
        if (mesure != null) {

            // Débit attendu : le mieux noté parmi les fluides, sinon le plus rapide.
            val fluides = comfortable.filter { (estimatedTokPerSec(it) ?: 0.0) >= 4.0 }
            return leMieuxNote(fluides)
                ?: comfortable.maxBy { estimatedTokPerSec(it) ?: 0.0 }
        }
        return leMieuxNote(comfortable)
            ?: comfortable.firstOrNull { it.tier == "recommande" }
            ?: comfortable.firstOrNull { it.tier == "rapide" }
            ?: comfortable.maxBy { it.sizeBytes }
    }

    // Dernier choix raconté : le même à chaque rafraîchissement ne vaut pas d'être redit.
    private var dernierChoixRaconte: String? = null

    /**
     * Le raisonnement de la sélection : ce qui a été mesuré, et ce que le pronostic en
     * a fait pour chaque modèle.
     */
    private fun raconterLeChoix(
        profil: DeviceProfile,
        catalog: ModelCatalog,
        retenu: CatalogModel?,
    ) {
        // Only a change of choice is logged. Because the field starts null, a first call that
        // finds no model logs nothing.
        if (dernierChoixRaconte == retenu?.id) return
        dernierChoixRaconte = retenu?.id

        Temoin.noter(
            "choix",
            "mesure",
            "bande=%.1f Go/s eta=%s vif=%s total=%s contexte=%d".format(
                Locale.FRANCE,
                profil.memBandwidthGBs ?: 0.0,
                profil.etaDecode?.toString() ?: "d\u00e9faut",
                profil.usableMemMB?.toString() ?: "?",
                profil.totalMemMB?.toString() ?: "?",
                contextSize,
            ),
        )
        catalog.models.forEach { model ->
            val pred = ModelPrediction.predict(profil, model, contextSize)
            // Every model is logged with its own prediction, not only the chosen one.
            val role = if (model.id == retenu?.id) "retenu" else "candidat"
            Temoin.noter(
                "choix",
                role,
                "%s note=%d vitesse=%s tient=%s %s".format(
                    model.id,
                    model.scoreQualite,
                    pred.decodeSustainedTokPerSec?.toString() ?: "?",
                    pred.fits.toString(),
                    pred.reason ?: "",
                ),
            )
        }
    }

    /**
     * Parmi les candidats à trois points ou moins de la meilleure note, le plus léger.
     * Null si aucun candidat n'est noté.
     */
    private fun leMieuxNote(candidats: List<CatalogModel>): CatalogModel? {
        // A catalog with no scored model gives null so callers fall back to speed or tier. A model
        // scored 0 can still win when the best score is 3 or less.
        if (candidats.none { it.scoreQualite > 0 }) return null
        val meilleur = candidats.maxOf { it.scoreQualite }
        // Worked example: scores 9, 7 and 5 keep 9 and 7, and the lighter of the two is returned.
        return candidats
            .filter { meilleur - it.scoreQualite <= 3 }
            .minBy { it.sizeBytes }
    }

    /**
     * Raison du verdict Juste, pour l'afficher à côté du téléchargement ; null sinon.
     */
    fun tightWarning(model: CatalogModel): String? =
        (verdict(model) as? Verdict.Juste)?.raison

    /**
     * Phrase expliquant pourquoi le modèle recommandé est celui-là.
     *
     * Avec une fiche mesurée : ce que l'appareil a réellement montré — bande passante,
     * débit prédit, mémoire demandée — puis ce que le choix en a déduit. Les hypothèses
     * faites faute de mesure sont nommées comme telles.
     * Sans fiche mais avec une calibration : la mesure et l'estimation qui en découle.
     */
    fun recommendationReason(model: CatalogModel): String {
        // A non-null prediction implies a usable profile, so profil is only null-checked for the
        // compiler.
        val pred = prediction(model)
        if (pred != null) {
            val profil = usableProfile()
            val preuves = buildList {
                profil?.memBandwidthGBs?.let {
                    add("Bande passante mesur\u00e9e : %.1f Go/s".format(Locale.FRANCE, it))
                }
                pred.decodeSustainedTokPerSec?.let {
                    add("d\u00e9bit pr\u00e9dit %.1f tok/s apr\u00e8s \u00e9chauffement".format(Locale.FRANCE, it))
                }
                pred.memoryRequiredMB?.let {
                    add(
                        "$it\u202fMo en m\u00e9moire" +
                            (pred.kvCacheMB?.let { kv -> " dont $kv\u202fMo de cache KV \u00e0 $contextSize tokens" } ?: ""),
                    )
                }
            }.joinToString(", ")
            return "$preuves. C\u2019est le plus gros mod\u00e8le du catalogue " +
                "qui tient et qui reste au-dessus du plancher ${usage.label}." +
                buildList {
                    if (pred.paramsEstimated) add("le nombre de param\u00e8tres est d\u00e9duit du nom")
                    if (pred.kvEstimated) add("le cache KV est estim\u00e9 faute de valeur au catalogue")
                }.takeIf { it.isNotEmpty() }
                    ?.joinToString(prefix = " R\u00e9serve : ", separator = " et ")
                    ?.let { "$it." }
                    .orEmpty()
        }
        val cal = _calibration.value
        if (cal != null) {
            val tps = estimatedTokPerSec(model)
            val niveau = NodeCapability.tierLabel(cal.capability.tier)
            val base = "Cet appareil a \u00e9t\u00e9 mesur\u00e9 \u00e0 %.1f tok/s sur %s (%s)."
                .format(Locale.FRANCE, cal.capability.tokPerSec, cal.capability.model, niveau)
            return when {
                model.id == cal.capability.model ->
                    "$base C\u2019est ce mod\u00e8le-l\u00e0 qui a servi de mesure : le chiffre " +
                        "n\u2019est pas une estimation."
                tps != null -> {
                    val debit = "%.1f".format(Locale.FRANCE, tps)
                    // Same 4 tok/s threshold that recommended uses to pick fluid models. The two
                    // must stay in step.
                    val plancher = "%.0f".format(4.0)
                    "$base Celui-ci devrait tourner autour de $debit\u202ftok/s \u2014 c\u2019est le plus gros " +
                        "du catalogue qui reste au-dessus de $plancher\u202ftok/s sur cette machine. La RAM " +
                        "($totalRamMb\u202fMo) ne dit rien du d\u00e9bit : c\u2019est la bande passante m\u00e9moire qui plafonne."
                }
                else -> base
            }
        }
        // Reached only with neither a usable profile nor a calibration.
        return legacyReason(model)
    }

    /** Phrase simple lorsqu'aucune calibration n'est disponible. */
    private fun legacyReason(model: CatalogModel): String {
        val base =
            "Retenu parce que c\u2019est le plus gros du catalogue qui tient " +
                "confortablement ici : ${model.sizeGb} de fichier, sur $totalRamMb\u202fMo de " +
                "m\u00e9moire dont ${availableRamMb()}\u202fMo de libre en ce moment."
        // A model that is not comfortable can only have been chosen as the lightest compatible
        // one.
        return if (verdict(model) !is Verdict.Ok) {
            "C\u2019est le plus petit du catalogue, et le seul que cet appareil puisse " +
                "porter. Le d\u00e9bit r\u00e9el sera mesur\u00e9 d\u00e8s qu\u2019il sera charg\u00e9."
        } else {
            base
        }
    }

    /** Raison précise pour laquelle le modèle ne peut pas être installé. */
    fun incompatibilityReason(model: CatalogModel): String =
        (verdict(model) as? Verdict.Non)?.raison
            ?: "Ce modèle ne peut pas être installé sur cet appareil."

    /**
     * Le modèle qu'installer pour reculer d'un cran depuis [actuelId] : le plus gros
     * compatible parmi les modèles strictement plus légers, hors modèles écartés.
     * Null s'il n'y en a pas.
     */
    fun suivantVersLeBas(catalog: ModelCatalog, actuelId: String): CatalogModel? {
        // An id absent from the catalog gives null rather than a guess.
        val actuel = catalog.models.firstOrNull { it.id == actuelId } ?: return null

        // Avec une fiche mesurée, le pronostic choisit le suivant.
        usableProfile()?.let { profil ->
            ModelPrediction.leSuivantVersLeBas(
                profil, catalog.models, contextSize, actuel, modelesEcartes, usage,
            )?.let { return it.model }
        }

        return catalog.models
            .filter { it.sizeBytes > 0 && actuel.sizeBytes > 0 }
            .filter { it.sizeBytes < actuel.sizeBytes }
            .filter { it.id != actuel.id && it.id !in modelesEcartes }
            .filter { isCompatible(it) }
            .maxByOrNull { it.sizeBytes }
    }

    /** Le plus léger du catalogue parmi les modèles de taille connue. */
    fun smallest(catalog: ModelCatalog): CatalogModel? =
        catalog.models.filter { it.sizeBytes > 0 }.minByOrNull { it.sizeBytes }

    private companion object {
        val CATALOG_URL: String
            get() = System.getProperty("clusternode.CATALOG_URL") ?: "https://catalogue.example/api/public/catalog"
    }

    /** Verdict sur ce qu'un modèle demande à un appareil. */
    sealed interface Verdict {
        /** Confortable : rien à signaler. */
        data object Ok : Verdict

        /**
         * Il tournera, mais notable : le fichier tient, le confort non. Ce n'est pas
         * un non, c'est un « lentement, et à vos risques ».
         */
        data class Juste(val raison: String) : Verdict

        /** Ne se chargera pas : le stockage ou la mémoire totale ne suffit pas. */
        data class Non(val raison: String) : Verdict
    }
}
