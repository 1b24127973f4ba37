/*
 * Reads the cluster coordinator's HTTP routes with OkHttp on the IO dispatcher and wraps every
 * result in a ClusterFeed, either Ready with a timestamp or Failed with a readable message. All
 * requests go through fetch, which builds the URL, adds an optional bearer header, turns error
 * statuses into Failed, and hands a successful body to a parsing lambda supplied by the caller.
 * personal first tries /api/me. Only on a 404, marked notYet, does it rebuild the same view from
 * /api/nodes plus one jobs call per device. The top-level helpers read public stats from either
 * flat French keys or nested English keys.
 */
package space.lorleno.clusternode.data

import java.util.concurrent.TimeUnit

import kotlin.io.use

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

import okhttp3.OkHttpClient
import okhttp3.Request
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull

/**
 * Client en lecture seule des routes HTTP du coordinateur du cluster :
 *
 * -   /api/public/stats    — agrégats anonymes, aucun jeton.
 * -   /api/me, /api/nodes, — routes sous auth, appelées avec une clé d'API
 *     /api/nodes/.../jobs    (en-tête Authorization: Bearer).
 */
class ClusterApi {

    /**
     * One client is shared by every call: connecting may take up to 10 s and each read up to 15 s,
     * after which the exception becomes a Failed in fetch.
     */
    internal val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    /**
     * ignoreUnknownKeys keeps decoding working when the server adds fields, and coerceInputValues
     * lets a null or unknown value fall back to the property's default.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        coerceInputValues = true
    }

    internal fun base(url: String) = url.trim().trimEnd('/')

    /** Agrégats publics anonymes — GET /api/public/stats. */
    suspend fun publicStats(baseUrl: String): ClusterFeed<PublicStats> =
        fetch(baseUrl, "/api/public/stats", auth = null) { body ->
            parsePublicStats(json.parseToJsonElement(body).jsonObject)
        }

    /**
     * Vue personnelle. **Exige une clé d'API**.
     * Essaie d'abord la route agrégée `/api/me` ; si le coordinateur ne la
     * sert pas (404), reconstitue la même vue à partir de `/api/nodes` et de
     * `/api/nodes/{id}/jobs`.
     */
    suspend fun personal(
        baseUrl: String,
        apiKey: String,
        ownerId: String,
        jobsPerNode: Int = 10,
    ): ClusterFeed<PersonalView> {
        // Checked before any network call, so a missing key never reaches the coordinator.
        if (apiKey.isBlank()) {
            return ClusterFeed.Failed(
                "Aucune clé d’API réglée. La vue personnelle demande une clé d’API " +
                    "— celle d’une personne, pas la clé de ce nœud (protocole §13).",
            )
        }

        // parsePersonal returns null when the JSON has neither list, so a 2xx reply can still give
        // Ready(null).
        val me = fetch(baseUrl, "/api/me", auth = apiKey) { body ->
            parsePersonal(json.parseToJsonElement(body).jsonObject, ownerId)
        }
        // A Ready(null) means the route exists but its shape is unreadable; it is reported as
        // notYet and never triggers the rebuild below.
        if (me is ClusterFeed.Ready) {
            val view = me.value
                ?: return ClusterFeed.Failed(
                    "Le coordinateur sert la vue personnelle dans une forme que cette " +
                        "version de l’app ne sait pas encore lire. Mettre l’app à jour " +
                        "devrait suffire.",
                    notYet = true,
                )
            // Keeps the timestamp of the /api/me response.
            return ClusterFeed.Ready(view, me.fetchedAt)
        }
        // Seule une route pas encore servie justifie la reconstitution ; toute
        // autre erreur est rendue telle quelle.
        if (me is ClusterFeed.Failed && !me.notYet) return me

        // Reconstitution depuis les primitives (route pas encore servie).
        val nodesFeed = fetch(baseUrl, "/api/nodes", auth = apiKey) { body ->
            json.decodeFromString<NodesResponse>(body)
        }
        // Any non-Ready feed is passed on, and the generic message covers any other ClusterFeed
        // subtype.
        if (nodesFeed !is ClusterFeed.Ready) {
            return nodesFeed as? ClusterFeed.Failed
                ?: ClusterFeed.Failed("Réponse inattendue du coordinateur")
        }

        // Sans ownerId, tous les appareils renvoyés sont gardés.
        val mine = if (ownerId.isNotBlank())
            // Exact string match on ownerId; devices without an owner are dropped when a filter is
            // set.
            nodesFeed.value.nodes.filter { it.ownerId == ownerId }
        else nodesFeed.value.nodes

        // Un appel par appareil, l'un après l'autre ; les appels en échec sont ignorés.
        val allJobs = mutableListOf<RemoteJob>()
        // Requests run sequentially, so N devices cost N round trips; a failed jobs call just
        // leaves that device's jobs out, and the view can be partial while still Ready.
        for (node in mine) {
            val jobsFeed = fetch(
                baseUrl,
                "/api/nodes/${node.nodeId}/jobs?limit=$jobsPerNode",
                auth = apiKey,
            ) { json.decodeFromString<JobsResponse>(it) }
            if (jobsFeed is ClusterFeed.Ready) {
                // Jobs whose nodeId is missing inherit the id of the device they were fetched for.
                allJobs += jobsFeed.value.jobs.map { it.copy(nodeId = it.nodeId ?: node.nodeId) }
            }
        }

        // The timestamp is taken after the last jobs call. The view is marked unfiltered only when
        // no ownerId was given.
        return ClusterFeed.Ready(
            PersonalView(
                ownerId = ownerId,
                nodes = mine,
                jobs = allJobs.sortedByDescending { it.startedAt },
                unfiltered = ownerId.isBlank(),
            ),
            System.currentTimeMillis(),
        )
    }

    /**
     * Lit la réponse de /api/me — clés canoniques ou alias français.
     * Null si aucune des deux listes n'est présente.
     */
    private fun parsePersonal(root: JsonObject, ownerId: String): PersonalView? {
        // The alias is read only when the canonical key is absent.
        val nodesEl = root["nodes"] ?: root["appareils"]
        val jobsEl = root["jobs"] ?: root["travaux"]
        // Either list alone is enough; the missing one becomes empty.
        if (nodesEl == null && jobsEl == null) return null

        // Each element is decoded on its own, so one malformed entry is dropped without losing the
        // rest; a value that is not an array gives an empty list.
        val nodes = (nodesEl as? JsonArray)
            ?.mapNotNull { runCatching { json.decodeFromJsonElement<RemoteNode>(it) }.getOrNull() }
            ?: emptyList()
        val jobs = (jobsEl as? JsonArray)
            ?.mapNotNull { runCatching { json.decodeFromJsonElement<RemoteJob>(it) }.getOrNull() }
            ?: emptyList()

        // An owner id in the response takes precedence over the argument.
        return PersonalView(
            ownerId = (root["ownerId"] ?: root["proprietaire"])?.jsonPrimitive?.contentOrNull
                ?: ownerId,
            nodes = nodes,
            jobs = jobs.sortedByDescending { it.startedAt },
            unfiltered = false,
        )
    }

    /** Message lisible renvoyé par le serveur, s'il y en a un. */
    internal fun serverMessage(body: String): String? = runCatching {
        // Any parse failure, including a body that is not a JSON object, ends in null through
        // runCatching.
        val obj = json.parseToJsonElement(body).jsonObject
        // Lookup order: erreur, message, error.message, then error itself. An error object without
        // a message reaches jsonPrimitive, throws and yields null.
        val msg = obj["erreur"] ?: obj["message"] ?: (obj["error"] as? JsonObject)?.get("message")
            ?: obj["error"]
        // Blank messages count as absent, so callers fall back to their default text.
        msg?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() }
    }.getOrNull()

    private suspend fun <T> fetch(
        baseUrl: String,
        path: String,
        auth: String?,
        parse: (String) -> T,
    ): ClusterFeed<T> = withContext(Dispatchers.IO) {
        // A blank base URL fails here, before any request is built.
        val url = baseUrl.takeIf { it.isNotBlank() }?.let { base(it) }
            ?: return@withContext ClusterFeed.Failed("Aucune URL de coordinateur réglée.")

        // Public calls pass auth = null, so no Authorization header is sent.
        val request = Request.Builder()
            .url(url + path)
            .apply { if (!auth.isNullOrBlank()) header("Authorization", "Bearer $auth") }
            .build()

        // Network exceptions and exceptions thrown by the parse lambda both become a Failed with
        // the exception's message.
        runCatching {
            http.newCall(request).execute().use { resp ->
                when {
                    // 404 is the only status marked notYet, and personal relies on it to decide
                    // whether to rebuild the view.
                    resp.code == 404 -> ClusterFeed.Failed(
                        "Le coordinateur ne sert pas encore cette vue.",
                        notYet = true,
                    )
                    // peekBody reads at most 4096 bytes to look for a server message without
                    // consuming the response.
                    resp.code == 401 || resp.code == 403 -> ClusterFeed.Failed(
                        serverMessage(resp.peekBody(4096).string())
                            ?: "Clé d’API refusée par le coordinateur (${resp.code}).",
                    )
                    !resp.isSuccessful -> ClusterFeed.Failed(
                        serverMessage(resp.peekBody(4096).string())
                            ?: "Le coordinateur a répondu ${resp.code}.",
                    )
                    else -> {
                        // A missing body gives Failed; an empty string is still passed to parse.
                        val body = resp.body?.string()
                            ?: return@use ClusterFeed.Failed("Réponse vide du coordinateur.")
                        ClusterFeed.Ready(parse(body), System.currentTimeMillis())
                    }
                }
            }
        }.getOrElse { e ->
            ClusterFeed.Failed(e.message ?: "Coordinateur injoignable.")
        }
    }
}

/**
 * Follows keys through nested objects, e.g. pick("nodes", "live") on {"nodes":{"live":3}} gives 3.
 * Returns null when a key is missing, when an intermediate value is not an object, or when the
 * final value is JSON null.
 */
private fun JsonObject.pick(vararg path: String): JsonElement? {
    var cur: JsonElement = this
    for (key in path) {
        val obj = cur as? JsonObject ?: return null
        cur = obj[key] ?: return null
    }
    return if (cur is JsonNull) null else cur
}

// Each helper tries the given key paths in order and returns the first value that parses.
private fun JsonObject.intAt(vararg paths: List<String>): Int? = paths.firstNotNullOfOrNull { pick(*it.toTypedArray())?.jsonPrimitive?.intOrNull }

private fun JsonObject.doubleAt(vararg paths: List<String>): Double? = paths.firstNotNullOfOrNull { pick(*it.toTypedArray())?.jsonPrimitive?.doubleOrNull }

/**
 * Long is used for oldestWaitingMs, since a millisecond duration can exceed the Int range.
 */
private fun JsonObject.longAt(vararg paths: List<String>): Long? = paths.firstNotNullOfOrNull { pick(*it.toTypedArray())?.jsonPrimitive?.longOrNull }

fun parsePublicStats(root: JsonObject): PublicStats {
    // The flat French key wins; tier entries whose value is not an integer are skipped, and a
    // non-object gives an empty map.
    val tiersElement = root.pick("paliers") ?: root.pick("nodes", "byTier")
    val tiers = (tiersElement as? JsonObject)?.mapNotNull { (k, v) ->
        v.jsonPrimitive.intOrNull?.let { k to it }
    }?.toMap().orEmpty()
    val modelsElement = root.pick("modeles") ?: root.pick("models")
    // JSON null entries give a null contentOrNull and are dropped from the model list.
    val models = (modelsElement as? JsonArray)?.mapNotNull { it.jsonPrimitive.contentOrNull }.orEmpty()

    // Every numeric field tries the flat French key first, then the nested English path, and stays
    // null if neither holds a number.
    return PublicStats(
        nodesLive = root.intAt(listOf("appareilsVivants"), listOf("nodes", "live")),
        nodesEligible = root.intAt(listOf("appareilsEligibles"), listOf("nodes", "eligible")),
        nodesBusy = root.intAt(listOf("appareilsAuTravail"), listOf("nodes", "busy")),
        byTier = tiers,
        measuredTokPerSec = root.doubleAt(listOf("debitCumule"), listOf("throughput", "measuredTokPerSec")),
        observedTokPerSec = root.doubleAt(listOf("debitObserve"), listOf("throughput", "observedTokPerSec")),
        models = models,
        queueDepth = root.intAt(listOf("fileProfondeur"), listOf("queue", "depth")),
        queueInflight = root.intAt(listOf("fileEnVol"), listOf("queue", "inflight")),
        oldestWaitingMs = root.longAt(listOf("fileAttenteMs"), listOf("queue", "oldestWaitingMs")),
        jobsCompleted = root.intAt(listOf("jobsTraites"), listOf("jobs", "completed")),
        jobsFailed = root.intAt(listOf("jobsEchoues"), listOf("jobs", "failed")),
        jobsRequeued = root.intAt(listOf("jobsRemisEnFile"), listOf("jobs", "requeued")),
    )
}
