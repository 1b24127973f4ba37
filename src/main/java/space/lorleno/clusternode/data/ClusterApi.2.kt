package space.lorleno.clusternode.data

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Walks nested objects along the keys; any non-object step or missing key yields null.
 */
private fun JsonObject.pick(vararg path: String): JsonElement? {
    var cur: JsonElement = this
    for (key in path) {
        val obj = cur as? JsonObject ?: return null
        cur = obj[key] ?: return null
    }
    // JSON null counts as absent, so callers fall through to their next key path.
    return if (cur is JsonNull) null else cur
}

// Each helper tries the given key paths in order and returns the first value that parses.
private fun JsonObject.int_(vararg paths: List<String>): Int? = paths.firstNotNullOfOrNull { pick(*it.toTypedArray())?.jsonPrimitive?.intOrNull }

private fun JsonObject.dbl(vararg paths: List<String>): Double? = paths.firstNotNullOfOrNull { pick(*it.toTypedArray())?.jsonPrimitive?.doubleOrNull }

private fun JsonObject.lng(vararg paths: List<String>): Long? = paths.firstNotNullOfOrNull { pick(*it.toTypedArray())?.jsonPrimitive?.longOrNull }

fun parsePublicStats(root: JsonObject): PublicStats {
    // The flat key wins when present; the nested layout is only consulted when it is missing or
    // null.
    val tiersElement = root.pick("paliers") ?: root.pick("nodes", "byTier")
    // Tier entries whose value is not an integer are dropped rather than failing the parse.
    val tiers = (tiersElement as? JsonObject)?.mapNotNull { (k, v) ->
        v.jsonPrimitive.intOrNull?.let { k to it }
    }?.toMap().orEmpty()
    val modelsElement = root.pick("modeles") ?: root.pick("models")
    // Null array entries are skipped; a missing or non-array value gives an empty list.
    val models = (modelsElement as? JsonArray)?.mapNotNull { it.jsonPrimitive.contentOrNull }.orEmpty()

    return PublicStats(
        nodesLiveNow = root.int_(listOf("appareilsVivants"), listOf("nodes", "live")),
        nodesEligible = root.int_(listOf("appareilsEligibles"), listOf("nodes", "eligible")),
        nodesBusy = root.int_(listOf("appareilsAuTravail"), listOf("nodes", "busy")),
        tiersEligible = tiers,
        ratedThroughputTokPerSec = root.dbl(listOf("debitCumule"), listOf("throughput", "measuredTokPerSec")),
        observedThroughputTokPerSec = root.dbl(listOf("debitObserve"), listOf("throughput", "observedTokPerSec")),
        modelsServed = models,
        queueDepth = root.int_(listOf("fileProfondeur"), listOf("queue", "depth")),
        inflight = root.int_(listOf("fileEnVol"), listOf("queue", "inflight")),
        oldestWaitingMs = root.lng(listOf("fileAttenteMs"), listOf("queue", "oldestWaitingMs")),
        jobsCompleted = root.int_(listOf("jobsTraites"), listOf("jobs", "completed")),
        jobsFailed = root.int_(listOf("jobsEchoues"), listOf("jobs", "failed")),
        jobsRequeued = root.int_(listOf("jobsRemisEnFile"), listOf("jobs", "requeued")),
    )
}
