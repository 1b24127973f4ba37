/*
 * Stores the node's settings in one Preferences DataStore and exposes them as read flows plus
 * suspend setters. Reads go through flow wrappers built over context.dataStore.data. Writes go
 * through dataStore.edit, which DataStore applies as one atomic transaction, and each write is
 * handed to an extension or helper function. When a value must come out of a transaction, such as
 * the node id or the start count, it is caught in a local var inside the edit block and returned
 * after edit finishes. Model lists are kept as one newline-joined string and parsed back with
 * decouper.
 */
package space.lorleno.clusternode.data

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import java.util.UUID

/** Le magasin DataStore des réglages, un par processus. */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "node_settings")

/**
 * Persistence des réglages du nœud (DataStore Preferences).
 */
class NodeSettingsRepository(internal val context: Context) {

    // Each key's string name is what DataStore writes to disk. Changing that string leaves earlier
    // values unreachable, while renaming only the Kotlin property is harmless. A stored name must
    // keep the type it was first written with.
    internal object Keys {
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

        /**
         * Written together with MEILLEUR_MODEL and MEILLEUR_MODEL_OCTETS in a single edit by
         * setModeleMeilleur, so the name, URL and size describe the same choice.
         */
        val MEILLEUR_MODEL_NOM = stringPreferencesKey("meilleur_model_nom")
        val MEILLEUR_MODEL_URL = stringPreferencesKey("meilleur_model_url")

        /**
         * A Long key, so byte counts above Int.MAX_VALUE (about 2.1 GB) fit.
         */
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
        /**
         * Token and work-time totals are Long even though addContribution takes tokens as an Int
         * per job, so the running sum can grow past the Int range.
         */
        val CONTRIB_TOKENS = longPreferencesKey("contrib_tokens")
        val CONTRIB_WORK_MS = longPreferencesKey("contrib_work_ms")
        val CONTRIB_SINCE = longPreferencesKey("contrib_since")
    }

    // Every flow here reads the same node_settings store, so a commit from any setter below
    // reaches all of them. NodeSettingsFlow also receives this repository itself.
    val settings: Flow<NodeSettings> = NodeSettingsFlow(context.dataStore.data, this)

    val calibration: Flow<String?> = CalibrationFlow(context.dataStore.data)

    val deviceProfile: Flow<String?> = DeviceProfileFlow(context.dataStore.data)

    val lastUpdateCheck: Flow<Long> = LastUpdateCheckFlow(context.dataStore.data)

    val contribution: Flow<NodeContribution> = ContributionFlow(context.dataStore.data)

    // Like every setter here, this returns the snapshot DataStore yields after the commit. If the
    // transform throws, edit rethrows and nothing is saved.
    suspend fun setDeviceProfile(value: String?): Preferences = context.dataStore.edit {
        it.setDeviceProfile(value)
    }

    suspend fun setCalibration(value: String?): Preferences = context.dataStore.edit {
        setCalibrationEdit(it, value)
    }

    suspend fun incrementServiceStarts(): Int {
        var count = 0
        context.dataStore.edit {
            // The count is taken from inside the transaction, and DataStore runs edits one at a
            // time, so two concurrent callers get the values their own increments produced rather
            // than a shared stale read.
            count = incrementServiceStartsEdit(it)
        }
        return count
    }

    suspend fun setLastUpdateCheck(value: Long): Preferences = context.dataStore.edit {
        it.setLastUpdateCheck(value)
    }

    /**
     * Renvoie le node_id persistant du nœud ; le génère (UUID v4) au
     * premier appel puis le conserve pour toutes les relances.
     */
    suspend fun ensureNodeId(): String {
        var nodeId = ""
        // The id is read, and written if absent, inside one serialized edit, so concurrent first
        // calls see each other's write instead of each keeping a different id.
        context.dataStore.edit { prefs -> nodeId = ensureNodeIdEdit(prefs) }
        return nodeId
    }

    /** Force la régénération d'un nouveau node_id persistant (effacement local). */
    suspend fun resetNodeId(): String {
        // The UUID is generated before the transaction and returned directly, not read back from
        // the store.
        val generated = UUID.randomUUID().toString()
        context.dataStore.edit { prefs -> resetNodeIdEdit(prefs, generated) }
        return generated
    }

    suspend fun setNodeName(value: String): Preferences = context.dataStore.edit {
        it.setNodeName(value)
    }

    suspend fun setNatsUrl(value: String): Preferences = context.dataStore.edit {
        it.setNatsUrl(value)
    }

    suspend fun setNatsToken(value: String): Preferences = context.dataStore.edit {
        it.setNatsToken(value)
    }

    // retraitEdit(value) is evaluated before edit starts and returns the transform itself, with
    // value captured. The same pattern is used by ownerIdEdit, requireChargingEdit, temoinEdit,
    // pausedEdit, selectedModelEdit, pretEdit and onboardingDoneEdit.
    suspend fun setRetrait(value: Retrait?): Preferences = context.dataStore.edit(retraitEdit(value))

    suspend fun setOwnerId(value: String): Preferences = context.dataStore.edit(ownerIdEdit(value))

    suspend fun setCoordinatorUrl(value: String): Preferences = context.dataStore.edit {
        it.setCoordinatorUrl(value)
    }

    suspend fun setApiKey(value: String): Preferences = context.dataStore.edit {
        setApiKeyEdit(it, value)
    }

    suspend fun setMinBatteryPct(value: Int): Preferences = context.dataStore.edit {
        it.setMinBatteryPct(value)
    }

    suspend fun setAllowMobileData(value: Boolean): Preferences = context.dataStore.edit {
        setAllowMobileDataEdit(it, value)
    }

    suspend fun setAllowWhenScreenOn(value: Boolean): Preferences = context.dataStore.edit {
        setAllowWhenScreenOnEdit(it, value)
    }

    suspend fun setRequireCharging(value: Boolean): Preferences = context.dataStore.edit(requireChargingEdit(value))

    suspend fun setMaxBatteryTempC(value: Int): Preferences = context.dataStore.edit {
        it.setMaxBatteryTempC(value)
    }

    /** Cumule le résultat d'un job LLM traité localement dans les statistiques de contribution. */
    suspend fun addContribution(tokens: Int, workMs: Long): Preferences = context.dataStore.edit { p ->
        addContributionEdit(p, tokens, workMs)
    }

    /** Bascule le nœud en témoin. */
    suspend fun setTemoin(value: Boolean): Preferences = context.dataStore.edit(temoinEdit(value))

    /** Met le nœud en pause. */
    suspend fun setPaused(value: Boolean): Preferences = context.dataStore.edit(pausedEdit(value))

    /** Modèle forcé manuellement par l'utilisateur. */
    suspend fun setSelectedModel(value: String?): Preferences = context.dataStore.edit(selectedModelEdit(value))

    /**
     * "Le meilleur choix" de modèle pour ce nœud ; nom/url/octets décrivent
     * le choix retenu.
     */
    suspend fun setModeleMeilleur(
        modelId: String?,
        nom: String = "",
        url: String = "",
        octets: Long = 0,
    ): Preferences = context.dataStore.edit { prefs ->
        prefs.setModeleMeilleur(modelId, nom, url, octets)
    }

    /** Ajoute un modèle au dépôt des écartés. */
    suspend fun ecarterModele(modelId: String): Preferences = context.dataStore.edit { prefs ->
        val ecartes = decouper(prefs[Keys.MODELES_ECARTES])
        // Because decouper yields an insertion-ordered set, existing entries keep their order, a
        // new id goes at the end, and a duplicate is dropped. For example, stored "a\nb" plus "b"
        // stays "a\nb", and plus "c" becomes "a\nb\nc". modelId is not trimmed here, so an id that
        // contains "\n" is read back as several entries.
        prefs[Keys.MODELES_ECARTES] = (ecartes + modelId).joinToString("\n")
    }

    /** Vide entièrement le dépôt des écartés. */
    suspend fun reprendreTousLesModeles(): Preferences = context.dataStore.edit { prefs ->
        reprendreTousLesModelesEdit(prefs)
    }

    /** Interrupteur « Prêter ce téléphone » : prêt = pas en pause (cf. pretEdit). */
    suspend fun setPret(value: Boolean): Preferences = context.dataStore.edit(pretEdit(value))

    // No bounds check happens here; the value goes unchanged to setContextSizeEdit.
    suspend fun setContextSize(value: Int): Preferences = context.dataStore.edit {
        setContextSizeEdit(it, value)
    }

    suspend fun setGpuLayers(value: Int): Preferences = context.dataStore.edit {
        it.setGpuLayers(value)
    }

    suspend fun setLogShipping(value: Boolean): Preferences = context.dataStore.edit {
        it.setLogShipping(value)
    }

    // Uses the same prebuilt-transform pattern as setRetrait.
    suspend fun setOnboardingDone(value: Boolean): Preferences = context.dataStore.edit(onboardingDoneEdit(value))

    /**
     * Liste compacte de modèles stockée dans une chaîne, un élément par "\n".
     */
    internal fun decouper(raw: String?): Set<String> =
        raw?.split('\n')?.map { it.trim() }?.filter { it.isNotEmpty() }?.toSet() ?: emptySet()
}
