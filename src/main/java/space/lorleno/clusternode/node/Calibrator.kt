package space.lorleno.clusternode.node

import android.os.Build
import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.first
import space.lorleno.clusternode.data.NodeSettingsRepository
import space.lorleno.clusternode.llama.LlamaEngine
import space.lorleno.clusternode.protocol.ChatMessage
import space.lorleno.clusternode.protocol.JobParams
import space.lorleno.clusternode.protocol.NodeCapability
import space.lorleno.clusternode.protocol.Protocol

// Prompt de référence court, envoyé au moteur pour mesurer son débit.
private const val CALIBRATION_PROMPT = "Compte de un à cinquante, en chiffres, séparés par des virgules."

/**
 * Caps generation length, which bounds how long a measurement takes.
 */
private const val CALIBRATION_MAX_TOKENS = 64

// Gère l'enregistrement (mesure réelle) et la persistance du CalibrationRecord.
class Calibrator(private val settingsRepo: NodeSettingsRepository) {

    // Combo "modèle | build Android | backend".
    fun fingerprint(modelId: String, backend: String): String =
        "$modelId|${Build.FINGERPRINT}|$backend"

    // Calibration enregistrée, ou null si absente ou illisible.
    suspend fun load(): CalibrationRecord? {
        val raw = readRaw() ?: return null
        // Malformed JSON yields null instead of an exception.
        return runCatching { Protocol.json.decodeFromString(CalibrationRecord.serializer(), raw) }
            .getOrNull()
    }

    private suspend fun readRaw(): String? {
        // "first()" est le moyen suspend-friendly de lire un Flow DataStore.
        return settingsRepo.calibration.first()
    }

    suspend fun save(record: CalibrationRecord) {
        settingsRepo.setCalibration(Protocol.json.encodeToString(CalibrationRecord.serializer(), record))
    }

    // Efface la calibration enregistrée.
    suspend fun clear(): Preferences {
        return settingsRepo.setCalibration(null)
    }

    // Envoie un prompt court de référence et lit les vraies métriques renvoyées
    // par LlamaEngine (GenerationOutcome).
    //
    // Le prompt est volontairement ordinaire et facile à faire exécuter même par
    // un petit modèle : compter de un à cinquante en chiffres. On mesure donc le
    // débit, plutôt que la capacité du modèle sur une tâche plus difficile.
    suspend fun measure(engine: LlamaEngine, modelSizeBytes: Long): Result<CalibrationRecord> {
        // A missing model is returned as a failed Result, not thrown.
        val modelId = engine.loadedModelId
            ?: return Result.failure(IllegalStateException("aucun modèle chargé"))
        // With no reported backend, "cpu" is recorded and also used in the fingerprint.
        val backend = engine.loadedBackend ?: "cpu"
        val prompt = listOf(
            ChatMessage("user", CALIBRATION_PROMPT)
        )

        // Low temperature keeps the output near-deterministic, so runs stay comparable. The empty
        // trailing lambda means only the final outcome is read.
        return engine.generate(prompt, JobParams(temperature = 0.1f, maxTokens = CALIBRATION_MAX_TOKENS, topP = 0.95f)) { }
            .map { outcome ->
                // tokens/sec du prompt (prefill) = tokensTraites * 1000 / promptMs
                val prefillTps = if (outcome.promptMs > 0)
                    (outcome.promptTokens * 1000.0 / outcome.promptMs) else 0.0
                // The tier is computed from the unrounded tokensPerSec, not the stored rounded
                // value.
                CalibrationRecord(
                    capability = NodeCapability(
                        measuredAt = System.currentTimeMillis(),
                        model = modelId,
                        tokPerSec = round1(outcome.tokensPerSec),
                        promptTokPerSec = round1(prefillTps),
                        loadMs = engine.lastLoadMs,
                        backend = backend,
                        tier = NodeCapability.tierOf(outcome.tokensPerSec),
                    ),
                    fingerprint = fingerprint(modelId, backend),
                    modelSizeBytes = modelSizeBytes,
                )
            }
    }

    /**
     * Rounds to one decimal: 12.345 → 123.45 → 123 → 12.3.
     */
    private fun round1(v: Double) = Math.round(v * 10.0) / 10.0
}
