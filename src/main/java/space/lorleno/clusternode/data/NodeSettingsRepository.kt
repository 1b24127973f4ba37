package space.lorleno.clusternode.data

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import java.util.UUID

/**
 * Persistence des réglages du nœud (DataStore Preferences).
 */
class NodeSettingsRepository(private val context: Context) {

    private object Keys {
        val NODE_ID = stringPreferencesKey("node_id")
        val NODE_NAME = stringPreferencesKey("node_name")
        val NATS_URL = stringPreferencesKey("nats_url")
        val NATS_TOKEN = stringPreferencesKey("nats_token")
        val OWNER_ID = stringPreferencesKey("owner_id")
        val COORDINATOR_URL = stringPreferencesKey("coordinator_url")
        val API_KEY = stringPreferencesKey("api_key")
        val MIN_BATTERY = intPreferencesKey("min_battery_pct")
        val ALLOW_MOBILE = booleanPreferencesKey("allow_mobile_data")
        val ALLOW_SCREEN_ON = booleanPreferencesKey("allow_when_screen_on")
        val REQUIRE_CHARGING = booleanPreferencesKey("require_charging")
        val MAX_BATTERY_TEMP = intPreferencesKey("max_battery_temp_c")
        val PAUSED = booleanPreferencesKey("paused")
        val TEMOIN = booleanPreferencesKey("temoin")
        val SELECTED_MODEL = stringPreferencesKey("selected_model")
        val MEILLEUR_MODEL = stringPreferencesKey("meilleur_model")

        val MEILLEUR_MODEL_NOM = stringPreferencesKey("meilleur_model_nom")
        val MEILLEUR_MODEL_URL = stringPreferencesKey("meilleur_model_url")

        val MEILLEUR_MODEL_OCTETS = longPreferencesKey("meilleur_model_octets")

        /** Modèles écartés, un par ligne (cf. decouper). */
        val MODELES_ECARTES = stringPreferencesKey("modeles_ecartes")
        val CONTEXT_SIZE = intPreferencesKey("context_size")
        val GPU_LAYERS = intPreferencesKey("gpu_layers")
        val LOG_SHIPPING = booleanPreferencesKey("log_shipping")
        val ONBOARDING_DONE = booleanPreferencesKey("onboarding_done")
        val RETRAIT = stringPreferencesKey("retrait")
        // Dernière vérification de mise à jour.
        val LAST_UPDATE_CHECK = longPreferencesKey("last_update_check")
        val SERVICE_STARTS = intPreferencesKey("service_starts")
        // État matériel calibré, sérialisé.
        val CALIBRATION = stringPreferencesKey("calibration")

        val DEVICE_PROFILE = stringPreferencesKey("device_profile")

        // Contribution : cumul de ce que CE nœud a produit — jobs complétés,
        // jetons traités, temps de travail, et date du 1er job.
        val CONTRIB_JOBS = intPreferencesKey("contrib_jobs")
        val CONTRIB_TOKENS = longPreferencesKey("contrib_tokens")
        val CONTRIB_WORK_MS = longPreferencesKey("contrib_work_ms")
        val CONTRIB_SINCE = longPreferencesKey("contrib_since")
    }

    val settings: Flow<NodeSettings> = context.dataStore.data.map { prefs ->
        NodeSettings(
            nodeId = prefs[Keys.NODE_ID].orEmpty(),
            nodeName = prefs[Keys.NODE_NAME].orEmpty(),
            natsUrl = prefs[Keys.NATS_URL]?.takeIf { it.isNotBlank() } ?: NodeSettings.DEFAULT_NATS_URL,
            natsToken = prefs[Keys.NATS_TOKEN].orEmpty(),
            ownerId = prefs[Keys.OWNER_ID]?.takeIf { it.isNotBlank() } ?: NodeSettings.DEFAULT_OWNER,
            coordinatorUrl =
                prefs[Keys.COORDINATOR_URL]?.takeIf { it.isNotBlank() } ?: NodeSettings.DEFAULT_COORDINATOR,
            apiKey = prefs[Keys.API_KEY].orEmpty(),
            minBatteryPct = prefs[Keys.MIN_BATTERY] ?: 40,
            allowMobileData = prefs[Keys.ALLOW_MOBILE] ?: false,
            allowWhenScreenOn = prefs[Keys.ALLOW_SCREEN_ON] ?: false,
            requireCharging = prefs[Keys.REQUIRE_CHARGING] ?: false,
            maxBatteryTempC = prefs[Keys.MAX_BATTERY_TEMP] ?: 40,
            paused = prefs[Keys.PAUSED] ?: false,
            temoin = prefs[Keys.TEMOIN] ?: false,
            selectedModel = prefs[Keys.SELECTED_MODEL] ?: "",
            meilleurModel = prefs[Keys.MEILLEUR_MODEL] ?: "",
            meilleurModelNom = prefs[Keys.MEILLEUR_MODEL_NOM] ?: "",
            meilleurModelUrl = prefs[Keys.MEILLEUR_MODEL_URL] ?: "",
            meilleurModelOctets = prefs[Keys.MEILLEUR_MODEL_OCTETS] ?: 0L,
            modelesEcartes = decouper(prefs[Keys.MODELES_ECARTES]),
            contextSize = prefs[Keys.CONTEXT_SIZE] ?: 1024,
            gpuLayers = prefs[Keys.GPU_LAYERS] ?: 0,
            logShipping = prefs[Keys.LOG_SHIPPING] ?: false,
            onboardingDone = prefs[Keys.ONBOARDING_DONE] ?: false,
            retrait = parseRetrait(prefs[Keys.RETRAIT], NodeSettings.DEFAULT_RETRAIT),
        )
    }

    /**
     * Null until a calibration has been saved.
     */
    val calibration: Flow<String?> = context.dataStore.data.map { it[Keys.CALIBRATION] }

    val deviceProfile: Flow<String?> = context.dataStore.data.map { it[Keys.DEVICE_PROFILE] }

    /**
     * 0 means no check has been recorded yet.
     */
    val lastUpdateCheck: Flow<Long> = context.dataStore.data.map { it[Keys.LAST_UPDATE_CHECK] ?: 0L }

    val contribution: Flow<NodeContribution> = context.dataStore.data.map { p ->
        NodeContribution(
            nodeId = p[Keys.NODE_ID].orEmpty(),
            jobsTotal = p[Keys.CONTRIB_JOBS] ?: 0,
            tokensTotal = p[Keys.CONTRIB_TOKENS] ?: 0L,
            workMsTotal = p[Keys.CONTRIB_WORK_MS] ?: 0L,
            premierJobEpochMs = p[Keys.CONTRIB_SINCE] ?: 0L,
        )
    }

    suspend fun setDeviceProfile(value: String): Preferences = context.dataStore.edit {
        it[Keys.DEVICE_PROFILE] = value
    }

    suspend fun setCalibration(value: String): Preferences = context.dataStore.edit {
        it[Keys.CALIBRATION] = value
    }

    suspend fun incrementServiceStarts(): Int {
        var count = 0
        // The count is set inside the transaction, where DataStore serialises edits, so each
        // caller gets its own value. The first call returns 1.
        context.dataStore.edit {
            count = (it[Keys.SERVICE_STARTS] ?: 0) + 1
            it[Keys.SERVICE_STARTS] = count
        }
        return count
    }

    suspend fun setLastUpdateCheck(value: Long): Preferences = context.dataStore.edit {
        it[Keys.LAST_UPDATE_CHECK] = value
    }

    /**
     * Renvoie le node_id persistant du nœud ; le génère (UUID v4) au
     * premier appel puis le conserve pour toutes les relances.
     */
    suspend fun ensureNodeId(): String {
        var nodeId = ""
        // Read and write happen in one edit transaction, so two callers racing at first launch get
        // the same id. A blank stored id counts as missing and is replaced.
        context.dataStore.edit { prefs ->
            val existing = prefs[Keys.NODE_ID]
            if (existing.isNullOrBlank()) {
                val generated = UUID.randomUUID().toString()
                prefs[Keys.NODE_ID] = generated
                nodeId = generated
            } else {
                nodeId = existing
            }
        }
        return nodeId
    }

    /** Force la régénération d'un nouveau node_id persistant (effacement local). */
    suspend fun resetNodeId(): String {
        val generated = UUID.randomUUID().toString()
        // Overwrites any existing id. The contribution totals are kept, so the contribution flow
        // reports them under the new id.
        context.dataStore.edit { prefs -> prefs[Keys.NODE_ID] = generated }
        return generated
    }

    suspend fun setNodeName(value: String): Preferences = context.dataStore.edit {
        it[Keys.NODE_NAME] = value
    }

    suspend fun setNatsUrl(value: String): Preferences = context.dataStore.edit {
        it[Keys.NATS_URL] = value
    }

    suspend fun setNatsToken(value: String): Preferences = context.dataStore.edit {
        it[Keys.NATS_TOKEN] = value
    }

    suspend fun setRetrait(value: Retrait): Preferences = context.dataStore.edit {
        // Stored by enum name, so renaming a Retrait constant means values saved earlier no longer
        // match it.
        it[Keys.RETRAIT] = value.name
    }

    suspend fun setOwnerId(value: String): Preferences = context.dataStore.edit {
        it[Keys.OWNER_ID] = value
    }

    suspend fun setCoordinatorUrl(value: String): Preferences = context.dataStore.edit {
        it[Keys.COORDINATOR_URL] = value
    }

    suspend fun setApiKey(value: String): Preferences = context.dataStore.edit {
        it[Keys.API_KEY] = value
    }

    suspend fun setMinBatteryPct(value: Int): Preferences = context.dataStore.edit {
        // Clamped to a percentage: 150 is stored as 100 and -5 as 0.
        it[Keys.MIN_BATTERY] = value.coerceIn(0, 100)
    }

    suspend fun setAllowMobileData(value: Boolean): Preferences = context.dataStore.edit {
        it[Keys.ALLOW_MOBILE] = value
    }

    suspend fun setAllowWhenScreenOn(value: Boolean): Preferences = context.dataStore.edit {
        it[Keys.ALLOW_SCREEN_ON] = value
    }

    suspend fun setRequireCharging(value: Boolean): Preferences = context.dataStore.edit {
        it[Keys.REQUIRE_CHARGING] = value
    }

    suspend fun setMaxBatteryTempC(value: Int): Preferences = context.dataStore.edit {
        // Stored as given, with no range check, unlike the battery threshold.
        it[Keys.MAX_BATTERY_TEMP] = value
    }

    /** Cumule le résultat d'un job LLM traité localement dans les statistiques de contribution. */
    suspend fun addContribution(tokens: Int, workMs: Long): Preferences = context.dataStore.edit { p ->
        p[Keys.CONTRIB_JOBS] = (p[Keys.CONTRIB_JOBS] ?: 0) + 1
        // The Int token count is widened to Long before adding, so the total can grow past the Int
        // range.
        p[Keys.CONTRIB_TOKENS] = (p[Keys.CONTRIB_TOKENS] ?: 0L) + tokens
        p[Keys.CONTRIB_WORK_MS] = (p[Keys.CONTRIB_WORK_MS] ?: 0L) + workMs
        // The start date is written only while it is missing or 0, so it keeps the time of the
        // first job and later jobs leave it alone.
        if ((p[Keys.CONTRIB_SINCE] ?: 0L) == 0L) {
            p[Keys.CONTRIB_SINCE] = System.currentTimeMillis()
        }
    }

    /** Bascule le nœud en témoin. */
    suspend fun setTemoin(value: Boolean): Preferences = context.dataStore.edit {
        it[Keys.TEMOIN] = value
    }

    /** Met le nœud en pause. */
    suspend fun setPaused(value: Boolean): Preferences = context.dataStore.edit {
        it[Keys.PAUSED] = value
    }

    /** Modèle forcé manuellement par l'utilisateur. */
    suspend fun setSelectedModel(value: String): Preferences = context.dataStore.edit {
        it[Keys.SELECTED_MODEL] = value
    }

    /**
     * "Le meilleur choix" de modèle pour ce nœud ; nom/url/octets décrivent
     * le choix retenu.
     */
    suspend fun setModeleMeilleur(
        modelId: String,
        nom: String = "",
        url: String = "",
        octets: Long = 0,
    ): Preferences = context.dataStore.edit { prefs ->
        prefs[Keys.MEILLEUR_MODEL] = modelId
        // All four keys are written together, so name, URL and size never describe an earlier
        // choice. Missing arguments store "" and 0.
        prefs[Keys.MEILLEUR_MODEL_NOM] = nom
        prefs[Keys.MEILLEUR_MODEL_URL] = url
        prefs[Keys.MEILLEUR_MODEL_OCTETS] = octets
    }

    /** Ajoute un modèle au dépôt des écartés. */
    suspend fun ecarterModele(modelId: String): Preferences = context.dataStore.edit { prefs ->
        val ecartes = decouper(prefs[Keys.MODELES_ECARTES])
        // Stored as a Set, so excluding an id already listed changes nothing, and earlier entries
        // keep their order. For example, "a\nb" plus "a" stays "a\nb".
        prefs[Keys.MODELES_ECARTES] = (ecartes + modelId).joinToString("\n")
    }

    /** Vide entièrement le dépôt des écartés. */
    suspend fun reprendreTousLesModeles(): Preferences = context.dataStore.edit { prefs ->
        prefs.remove(Keys.MODELES_ECARTES)
    }

    /** "Téléchargement terminé + intégrité vérifiée". */
    suspend fun setPret(value: Boolean): Preferences = context.dataStore.edit {
        // Writes the same key as setOnboardingDone, so the two flags are one stored value.
        it[Keys.ONBOARDING_DONE] = value
    }

    suspend fun setContextSize(value: Int): Preferences = context.dataStore.edit {
        // Anything below 256 is stored as 256. When nothing is stored, reads give 1024.
        it[Keys.CONTEXT_SIZE] = value.coerceAtLeast(256)
    }

    suspend fun setGpuLayers(value: Int): Preferences = context.dataStore.edit {
        // Negative values are stored as 0.
        it[Keys.GPU_LAYERS] = value.coerceAtLeast(0)
    }

    suspend fun setLogShipping(value: Boolean): Preferences = context.dataStore.edit {
        it[Keys.LOG_SHIPPING] = value
    }

    suspend fun setOnboardingDone(value: Boolean): Preferences = context.dataStore.edit {
        it[Keys.ONBOARDING_DONE] = value
    }

    /**
     * Liste compacte de modèles stockée dans une chaîne, un élément par "\n".
     */
    private fun decouper(raw: String?): Set<String> =
        raw?.split('\n')?.map { it.trim() }?.filter { it.isNotEmpty() }?.toSet() ?: emptySet()
}
