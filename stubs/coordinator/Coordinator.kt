/*
 * STAND-IN for the cluster's coordinator and the other servers the app calls (catalog and file
 * host, update host, board). It is not the real coordinator: one plain program, on this machine.
 *
 * HTTP on 127.0.0.1 (JDK httpserver), paths as the app's clients call them:
 *   POST /api/enroll {code}             codes given to it -> {nodeKey = the NATS token, apiKey, natsUrl, coordinatorUrl}
 *   GET  /api/node-key/status (Bearer)  active | revoked | unknown
 *   GET  /v1/media/{id} (Bearer key)    job media (images, audio)
 *   POST /v1/chat/completions (Bearer api key)  SSE stream computed from the messages
 *   GET  /api/public/stats              aggregates of what the NATS side has received
 *   POST /api/public/evaluation         evaluation report upload -> {ok, fichier}
 *   GET  /api/public/catalog            catalog of the models given to it; files under /files/ with Range
 *   GET  /shared/apk/latest.json + APK  update manifest computed from the APK bytes given
 *   GET  /api/public/verdict?appareil=  verdict computed from the bench uploads (POST /api/public/banc)
 *   POST /api/public/temoin             témoin batches
 * NATS (a running nats-server, token auth): answers cluster.v1.register and cluster.v1.pop with
 * the chat and transcription jobs it is given, reads progress, results, telemetry, state and
 * logs, and sends control messages. Point the app at it with [systemProperties].
 * Model files are in the engine stand-in's format (stubs/native/llama_node.c): see [stubModel].
 *
 * In tests: Coordinator(natsUrl, natsToken).start() ... stop().
 * Command line: Coordinator <httpPort> <natsUrl> <natsToken> [enrollCode...]; then stdin lines:
 *   chat <text> | transcribe <file.wav> | control <nodeId> <action> [jobId] | revoke | release <versionCode> <file.apk>
 */
package stubs.coordinator

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import io.nats.client.Connection
import io.nats.client.Nats
import io.nats.client.Options
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import space.lorleno.clusternode.protocol.AudioRef
import space.lorleno.clusternode.protocol.ChatMessage
import space.lorleno.clusternode.protocol.ControlMessage
import space.lorleno.clusternode.protocol.Job
import space.lorleno.clusternode.protocol.JobParams
import space.lorleno.clusternode.protocol.JobResult
import space.lorleno.clusternode.protocol.LogBatch
import space.lorleno.clusternode.protocol.LogLine
import space.lorleno.clusternode.protocol.NodeStateReport
import space.lorleno.clusternode.protocol.PopRequest
import space.lorleno.clusternode.protocol.PopResponse
import space.lorleno.clusternode.protocol.Progress
import space.lorleno.clusternode.protocol.Protocol
import space.lorleno.clusternode.protocol.RegisterRequest
import space.lorleno.clusternode.protocol.RegisterResponse
import space.lorleno.clusternode.protocol.Telemetry

class Coordinator(
    val natsUrl: String?,
    private val natsToken: String,
    private val port: Int = 0,
    /** Pop interval handed to nodes at registration. */
    var popIntervalMs: Long = 1_000,
) {
    private val json = Json { ignoreUnknownKeys = true }
    private lateinit var server: HttpServer
    private var nats: Connection? = null
    private val ids = AtomicInteger()

    // ── What it is given ──
    private val enrollCodes = ConcurrentHashMap<String, Boolean>()   // code -> used
    private val apiKeys = ConcurrentHashMap.newKeySet<String>()
    private val revokedKeys = ConcurrentHashMap<String, Long>()
    private class Media(val bytes: ByteArray, val mime: String)
    private val media = ConcurrentHashMap<String, Media>()
    private val files = ConcurrentHashMap<String, ByteArray>()        // path -> bytes
    private val catalog = CopyOnWriteArrayList<JsonObject>()
    private var release: JsonObject? = null

    // ── Jobs ──
    private class Queued(val job: Job, val modelWanted: String?, val queuedAt: Long = System.currentTimeMillis()) {
        var node: String? = null
        var assignedAt = 0L
    }
    private val queue = CopyOnWriteArrayList<Queued>()
    private val inflight = ConcurrentHashMap<String, Queued>()
    private val lock = Object()
    val results: MutableMap<String, JobResult> = ConcurrentHashMap()
    val progress: MutableMap<String, StringBuilder> = ConcurrentHashMap()
    private var requeued = 0

    // ── What it receives ──
    val registered: MutableMap<String, RegisterRequest> = ConcurrentHashMap()
    val telemetry: MutableMap<String, Telemetry> = ConcurrentHashMap()
    val states: MutableMap<String, NodeStateReport> = ConcurrentHashMap()
    val logs = CopyOnWriteArrayList<LogLine>()
    private val lastSeen = ConcurrentHashMap<String, Long>()
    val evaluations = CopyOnWriteArrayList<String>()
    val benches = CopyOnWriteArrayList<JsonObject>()
    val temoins = CopyOnWriteArrayList<JsonObject>()

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    /** The settings (System properties) that point the app's fixed hosts at this stand-in. */
    fun systemProperties(): Map<String, String> = mapOf(
        "clusternode.CATALOG_URL" to "$baseUrl/api/public/catalog",
        "clusternode.MANIFEST_URL" to "$baseUrl/shared/apk/latest.json",
        "clusternode.ADRESSE" to "$baseUrl/api/public",
        "clusternode.ADRESSE_TEMOIN" to "$baseUrl/api/public/temoin",
        "clusternode.INSTANCE_PUBLIQUE" to baseUrl,
        "clusternode.FALLBACK_HOST" to baseUrl,
    )

    fun start(): Coordinator {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        server.executor = Executors.newCachedThreadPool { r -> Thread(r, "coordinator-http").apply { isDaemon = true } }
        server.createContext("/") { ex ->
            runCatching { route(ex) }.onFailure { e -> runCatching { reply(ex, 500, obj("error" to e.toString())) } }
            ex.close()
        }
        server.start()
        natsUrl?.let { url ->
            val c = Nats.connect(Options.Builder().server(url).token(natsToken.toCharArray()).maxReconnects(-1).build())
            val d = c.createDispatcher { m ->
                val body = String(m.data, Charsets.UTF_8)
                val answer = runCatching { onNats(m.subject, body) }.getOrNull()
                if (answer != null && m.replyTo != null) c.publish(m.replyTo, answer.toByteArray())
            }
            listOf("register", "pop", "telemetry.*", "state.*", "logs.*", "progress.*", "result.*")
                .forEach { d.subscribe("cluster.v1.$it") }
            c.flush(java.time.Duration.ofSeconds(5))
            nats = c
        }
        return this
    }

    fun stop() {
        runCatching { nats?.close() }
        server.stop(0)
    }

    // ── Configuration (what the coordinator is given) ──
    fun addEnrollCode(code: String) { enrollCodes[code.uppercase().removePrefix("FLK-")] = false }
    fun addApiKey(key: String) { apiKeys += key }
    fun revokeKey(key: String = natsToken) { revokedKeys[key] = System.currentTimeMillis() }
    fun addMedia(bytes: ByteArray, mime: String): String = "m${ids.incrementAndGet()}".also { media[it] = Media(bytes, mime) }

    /** Queues a chat job; [model] null lets the node use its loaded (or first installed) model. */
    fun submitChat(messages: List<ChatMessage>, model: String? = null, params: JobParams = JobParams(), deadlineMs: Long = 120_000): String =
        enqueue(Job(jobId = "job-${ids.incrementAndGet()}", model = model ?: "", messages = messages, params = params, deadlineMs = deadlineMs), model)

    /** Queues a transcription job of WAV bytes. */
    fun submitTranscription(wav: ByteArray, language: String? = null, model: String = "", deadlineMs: Long = 120_000): String {
        val buf = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
        val byteRate = if (wav.size >= 44) buf.getInt(28) else 0
        val audio = AudioRef(addMedia(wav, "audio/wav"), "audio/wav", wav.size.toLong(), if (byteRate > 0) (wav.size - 44) * 1000L / byteRate else 0)
        return enqueue(Job(jobId = "job-${ids.incrementAndGet()}", kind = "transcription", model = model, audio = audio, params = JobParams(language = language), deadlineMs = deadlineMs), model.ifBlank { null })
    }

    private fun enqueue(job: Job, model: String?): String { queue += Queued(job, model); return job.jobId }

    fun sendControl(nodeId: String, action: String, jobId: String? = null, model: String? = null) {
        val msg = Protocol.json.encodeToString(ControlMessage.serializer(), ControlMessage(action = action, jobId = jobId, model = model))
        nats?.publish(Protocol.controlSubject(nodeId), msg.toByteArray())
        nats?.flush(java.time.Duration.ofSeconds(2))
    }

    /** Adds a model to the catalog; its file (and the vision projector's) served under /files/. */
    fun addModel(id: String, name: String, content: ByteArray, kind: String = "chat", mmproj: ByteArray? = null, extra: Map<String, JsonElement> = emptyMap()) {
        val path = "/files/$id.${if (kind == "transcription") "bin" else "gguf"}"
        files[path] = content
        catalog += JsonObject(fileEntry(path, content) + extra + mapOf(
            "id" to JsonPrimitive(id), "name" to JsonPrimitive(name), "kind" to JsonPrimitive(kind),
        ) + (mmproj?.let { p -> "/files/$id.mmproj.gguf".let { files[it] = p; mapOf("mmproj" to JsonObject(fileEntry(it, p))) } } ?: emptyMap()))
    }

    /** The update offered: its manifest is computed from [apk] ([sha256] overrides the hash it announces). */
    fun setRelease(versionCode: Int, versionName: String, apk: ByteArray, notes: String = "", sha256: String = Companion.sha256(apk)) {
        val path = "/shared/apk/cluster-node-$versionCode.apk"
        files[path] = apk
        release = JsonObject(mapOf("versionCode" to JsonPrimitive(versionCode), "versionName" to JsonPrimitive(versionName),
            "apkUrl" to JsonPrimitive(baseUrl + path), "sizeBytes" to JsonPrimitive(apk.size), "sha256" to JsonPrimitive(sha256),
            "releasedAt" to JsonPrimitive(Instant.now().toString()), "notes" to JsonPrimitive(notes)))
    }

    private fun fileEntry(path: String, bytes: ByteArray) = mapOf(
        "url" to JsonPrimitive(baseUrl + path), "sizeBytes" to JsonPrimitive(bytes.size), "sha256" to JsonPrimitive(sha256(bytes)),
    )

    /** Waits for the result of [jobId]; null on timeout. */
    fun awaitResult(jobId: String, timeoutMs: Long = 30_000): JobResult? {
        val end = System.currentTimeMillis() + timeoutMs
        synchronized(lock) {
            while (results[jobId] == null && System.currentTimeMillis() < end) lock.wait(maxOf(1, end - System.currentTimeMillis()))
        }
        return results[jobId]
    }

    // ── NATS side ──
    private fun onNats(subject: String, body: String): String? {
        val tail = subject.removePrefix("cluster.v1.")
        val kind = tail.substringBefore('.')
        val id = tail.substringAfter('.', "")
        when (kind) {
            "register" -> return register(body)
            "pop" -> return pop(Protocol.json.decodeFromString(PopRequest.serializer(), body))
            "telemetry" -> { telemetry[id] = Protocol.json.decodeFromString(Telemetry.serializer(), body); lastSeen[id] = System.currentTimeMillis() }
            "state" -> states[id] = Protocol.json.decodeFromString(NodeStateReport.serializer(), body)
            "logs" -> logs += Protocol.json.decodeFromString(LogBatch.serializer(), body).lines
            "progress" -> Protocol.json.decodeFromString(Progress.serializer(), body).let { p ->
                progress.getOrPut(p.jobId) { StringBuilder() }.let { sb -> synchronized(sb) { sb.append(p.delta) } }
            }
            "result" -> Protocol.json.decodeFromString(JobResult.serializer(), body).let { r ->
                inflight.remove(r.jobId)
                synchronized(lock) { results[r.jobId] = r; lock.notifyAll() }
            }
        }
        return null
    }

    private fun register(body: String): String {
        val req = runCatching { Protocol.json.decodeFromString(RegisterRequest.serializer(), body) }.getOrNull()
        val resp = when {
            req == null -> RegisterResponse(ok = false, error = "bad_request", serverTime = System.currentTimeMillis())
            req.protocol != 1 -> RegisterResponse(ok = false, error = "protocol_unsupported", serverTime = System.currentTimeMillis())
            req.nodeKey?.let { revokedKeys.containsKey(it) } == true -> RegisterResponse(ok = false, revoked = true, error = "revoked")
            else -> {
                registered[req.nodeId] = req
                lastSeen[req.nodeId] = System.currentTimeMillis()
                RegisterResponse(ok = true, serverTime = System.currentTimeMillis(), popIntervalMs = popIntervalMs)
            }
        }
        return Protocol.json.encodeToString(RegisterResponse.serializer(), resp)
    }

    private fun pop(req: PopRequest): String {
        val now = System.currentTimeMillis()
        telemetry[req.nodeId] = req.telemetry
        lastSeen[req.nodeId] = now
        // A job past its deadline without a result goes back to the queue.
        inflight.values.filter { now - it.assignedAt > it.job.deadlineMs + 5_000 }.forEach {
            inflight.remove(it.job.jobId); it.node = null; queue.add(0, it); requeued++
        }
        fun answer(r: PopResponse) = Protocol.json.encodeToString(PopResponse.serializer(), r)
        if (req.nodeKey?.let { revokedKeys.containsKey(it) } == true) return answer(PopResponse(revoked = true))
        if (!registered.containsKey(req.nodeId)) return answer(PopResponse(reason = "not_registered", retryAfterMs = popIntervalMs))
        if (req.telemetry.state == "paused") return answer(PopResponse(reason = "paused", retryAfterMs = popIntervalMs))
        if (req.telemetry.thermalStatus >= 3) return answer(PopResponse(reason = "thermal", retryAfterMs = popIntervalMs))
        synchronized(queue) {
            for (q in queue) {
                val job = when {
                    q.job.isTranscription -> q.job.takeIf { "transcription" in req.capabilities }
                    q.job.imageParts.isNotEmpty() && "vision" !in req.capabilities -> null
                    q.modelWanted != null -> q.job.takeIf { q.modelWanted in req.installedModels }
                    else -> (req.telemetry.loadedModel ?: req.installedModels.firstOrNull())?.let { q.job.copy(model = it) }
                } ?: continue
                queue.remove(q)
                q.node = req.nodeId; q.assignedAt = now
                inflight[job.jobId] = q
                return answer(PopResponse(job = job))
            }
            return answer(PopResponse(reason = if (queue.isEmpty()) "no_work" else "model_unavailable", retryAfterMs = popIntervalMs))
        }
    }

    // ── HTTP side ──
    private fun route(ex: HttpExchange) {
        val path = ex.requestURI.path
        val post = ex.requestMethod == "POST"
        val body = if (post) ex.requestBody.readBytes().toString(Charsets.UTF_8) else ""
        val bearer = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
        when {
            post && path == "/api/enroll" -> enroll(ex, body)
            path == "/api/node-key/status" -> reply(ex, 200, obj("status" to keyStatus(bearer),
                "revoked" to (bearer != null && revokedKeys.containsKey(bearer)), "revokedAt" to revokedKeys[bearer.orEmpty()]))
            path.startsWith("/v1/media/") -> {
                val m = media[path.removePrefix("/v1/media/")]
                when {
                    bearer != natsToken || revokedKeys.containsKey(bearer) -> reply(ex, 401, obj("error" to "bad node key"))
                    m == null -> reply(ex, 404, obj("error" to "media_not_found"))
                    else -> sendBytes(ex, m.bytes, m.mime)
                }
            }
            post && path == "/v1/chat/completions" -> chat(ex, body, bearer)
            path == "/api/public/stats" -> reply(ex, 200, stats())
            post && path == "/api/public/evaluation" -> when {
                body.length > 512 * 1024 -> reply(ex, 413, obj("ok" to false, "error" to "too large"))
                runCatching { json.parseToJsonElement(body).jsonObject }.isFailure -> reply(ex, 400, obj("ok" to false, "error" to "not JSON"))
                else -> { evaluations += body; reply(ex, 200, obj("ok" to true, "fichier" to "evaluation-${evaluations.size}.json")) }
            }
            path == "/api/public/catalog" -> reply(ex, 200, buildJsonObject {
                put("catalogVersion", 1)
                put("models", JsonArray(catalog.filter { it["kind"]?.jsonPrimitive?.content != "transcription" }))
                put("transcriptionModels", JsonArray(catalog.filter { it["kind"]?.jsonPrimitive?.content == "transcription" }))
            })
            path == "/shared/apk/latest.json" -> release?.let { reply(ex, 200, it) } ?: reply(ex, 404, obj("error" to "no release"))
            files.containsKey(path) -> sendBytes(ex, files.getValue(path), "application/octet-stream")
            path == "/api/public/verdict" -> reply(ex, 200, verdict(query(ex)["appareil"].orEmpty()))
            post && path == "/api/public/banc" -> { benches += json.parseToJsonElement(body).jsonObject; reply(ex, 200, obj("ok" to true)) }
            post && path == "/api/public/temoin" -> { temoins += json.parseToJsonElement(body).jsonObject; reply(ex, 200, obj("ok" to true)) }
            else -> reply(ex, 404, obj("error" to "not found: $path"))
        }
    }

    private fun enroll(ex: HttpExchange, body: String) {
        val code = runCatching { json.parseToJsonElement(body).jsonObject["code"]?.jsonPrimitive?.contentOrNull }.getOrNull()?.uppercase()?.removePrefix("FLK-")
        when (code?.let { enrollCodes[it] }) {
            null -> reply(ex, 404, obj("error" to JsonObject(mapOf("reason" to JsonPrimitive("unknown_code"), "message" to JsonPrimitive("Code inconnu.")))))
            true -> reply(ex, 410, obj("error" to JsonObject(mapOf("reason" to JsonPrimitive("already_used"), "message" to JsonPrimitive("Code déjà utilisé.")))))
            false -> {
                enrollCodes[code!!] = true
                val apiKey = "ak-" + sha256(code.toByteArray()).take(16)
                apiKeys += apiKey
                reply(ex, 200, obj("nodeKey" to natsToken, "apiKey" to apiKey, "natsUrl" to natsUrl, "coordinatorUrl" to baseUrl))
            }
        }
    }

    private fun keyStatus(key: String?): String = when {
        key != null && revokedKeys.containsKey(key) -> "revoked"
        key == natsToken -> "active"
        else -> "unknown"
    }

    /** Streams an answer computed from the messages: the last user message, word by word. */
    private fun chat(ex: HttpExchange, body: String, bearer: String?) {
        // A missing or unknown key gets a 401 whose `error` is a plain string. In the OpenAI
        // chat-completions API that this endpoint's path and stream format follow, `error` is an
        // object with `message` and `type` fields, so client code that reads `error.message` finds
        // nothing here.
        if (bearer == null || bearer !in apiKeys) return reply(ex, 401, obj("error" to "Clé d’API inconnue."))
        val req = json.parseToJsonElement(body).jsonObject
        val messages = req["messages"]?.jsonArray.orEmpty().map { it.jsonObject }
        // Message content is read as a JSON string only. The OpenAI API also accepts `content` as
        // an array of parts, for example text plus `image_url`. Here such an array makes
        // `jsonPrimitive` throw, and the handler in start turns that into a 500 rather than an
        // answer. A last user message with no `content` at all gives the 400.
        val last = messages.lastOrNull { it["role"]?.jsonPrimitive?.content == "user" }?.get("content")?.jsonPrimitive?.content
            ?: return reply(ex, 400, obj("error" to "Aucun message utilisateur."))
        // `max_tokens` is applied to space-separated words of a fixed sentence, not to model
        // tokens. Every other request field is ignored, including `model`, `temperature` and
        // `stream`, so the reply is always streamed. Example: two messages ending with the user
        // text "bonjour à tous" and `max_tokens` 5 give the words "Le parc a reçu 2", and the
        // sentence is cut before "message(s).".
        val max = req["max_tokens"]?.jsonPrimitive?.intOrNull ?: 512
        val words = ("Le parc a reçu ${messages.size} message(s). Vous avez écrit : $last").split(' ').take(max)
        ex.responseHeaders.add("Content-Type", "text/event-stream")
        ex.sendResponseHeaders(200, 0)
        ex.responseBody.use { out ->
            words.forEachIndexed { i, w ->
                val chunk = buildJsonObject {
                    // Each SSE event carries one word in `choices[0].delta.content`, with a
                    // leading space from the second word on, so joining the deltas rebuilds the
                    // text. Unlike OpenAI chunks, these events have no `id`, `model`, `index` or
                    // `finish_reason`, and the first one has an extra `node` field.
                    putJsonArray("choices") { add(buildJsonObject { putJsonObject("delta") { put("content", if (i == 0) w else " $w") } }) }
                    if (i == 0) put("node", "doublure")
                    // `usage.completion_tokens` is the number of words sent, not a token count. It
                    // rides on the last content chunk, whereas OpenAI sends usage, when asked for,
                    // in a separate final chunk with empty `choices`.
                    if (i == words.lastIndex) putJsonObject("usage") { put("completion_tokens", words.size) }
                }
                out.write("data: $chunk\n\n".toByteArray()); out.flush()
            }
            // The stream ends with the same `data: [DONE]` sentinel that OpenAI streams use. The
            // exchange is then closed by `use` here and again by the context handler in start.
            out.write("data: [DONE]\n\n".toByteArray())
        }
    }

    private fun stats(): JsonObject {
        val now = System.currentTimeMillis()
        val live = registered.keys.filter { now - (lastSeen[it] ?: 0) < 60_000 }
        val tel = live.mapNotNull { telemetry[it] }
        return buildJsonObject {
            putJsonObject("nodes") {
                put("live", live.size)
                put("eligible", tel.count { it.state == "idle" })
                put("busy", tel.count { it.state == "busy" })
                putJsonObject("byTier") {
                    live.mapNotNull { registered[it]?.capability?.tier }.groupingBy { it }.eachCount().forEach { (k, v) -> put(k, v) }
                }
            }
            putJsonObject("throughput") {
                put("measuredTokPerSec", live.sumOf { registered[it]?.capability?.tokPerSec ?: 0.0 })
                put("observedTokPerSec", results.values.mapNotNull { it.timings?.tokensPerSec }.average().takeIf { !it.isNaN() } ?: 0.0)
            }
            putJsonArray("models") { live.flatMap { registered[it]?.models.orEmpty().map { m -> m.id } }.distinct().forEach { add(JsonPrimitive(it)) } }
            putJsonObject("queue") {
                put("depth", queue.size); put("inflight", inflight.size)
                put("oldestWaitingMs", queue.minOfOrNull { it.queuedAt }?.let { now - it } ?: 0L)
            }
            putJsonObject("jobs") {
                put("completed", results.values.count { it.ok }); put("failed", results.values.count { !it.ok }); put("requeued", requeued)
            }
        }
    }

    /** Known device when bench uploads name it: the latest one's choice, else its fastest model. */
    private fun verdict(appareil: String): JsonObject {
        val mine = benches.filter { it["appareil"]?.jsonPrimitive?.contentOrNull == appareil }
        val latest = mine.maxByOrNull { it["horodatage"]?.jsonPrimitive?.content?.toLongOrNull() ?: 0 }
            ?: return obj("connu" to false)
        val mesures = mine.flatMap { it["mesures"]?.jsonArray.orEmpty().map { m -> m.jsonObject } }
        fun modele(id: String?): JsonObject? {
            val m = mesures.lastOrNull { it["modelId"]?.jsonPrimitive?.content == id } ?: return null
            val entry = catalog.firstOrNull { it["id"]?.jsonPrimitive?.content == id } ?: return null
            return obj("id" to id, "nom" to m["nom"]?.jsonPrimitive?.content, "url" to entry["url"]?.jsonPrimitive?.content,
                "octets" to m["tailleOctets"]?.jsonPrimitive?.content?.toLongOrNull())
        }
        val fastest = mesures.maxByOrNull { it["vitesseSoutenue"]?.jsonPrimitive?.doubleOrNull ?: 0.0 }?.get("modelId")?.jsonPrimitive?.content
        val retenu = modele(latest["retenu"]?.jsonPrimitive?.contentOrNull ?: fastest) ?: return obj("connu" to false)
        val first = mine.minOf { it["horodatage"]?.jsonPrimitive?.content?.toLongOrNull() ?: 0 }
        return JsonObject(mapOf("connu" to JsonPrimitive(true), "appareil" to JsonPrimitive(appareil), "releves" to JsonPrimitive(mine.size),
            "retenu" to retenu, "depuis" to JsonPrimitive(Instant.ofEpochMilli(first).toString())) +
            (modele(latest["retenuMeilleur"]?.jsonPrimitive?.contentOrNull)?.let { mapOf("retenuMeilleur" to it) } ?: emptyMap()))
    }

    private fun query(ex: HttpExchange): Map<String, String> = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    /** Whole file, or the part a `Range: bytes=a-[b]` asks for (206), or 416 past its end. */
    private fun sendBytes(ex: HttpExchange, bytes: ByteArray, mime: String) {
        ex.responseHeaders.add("Content-Type", mime)
        ex.responseHeaders.add("Accept-Ranges", "bytes")
        // Only a single `bytes=start-` or `bytes=start-end` range matches. A suffix range such as
        // `bytes=-500` or a list of ranges fails the regex and gets the whole file with 200. HTTP
        // allows a server to ignore Range, but unlike servers that honour suffix ranges, a client
        // asking only for the tail of a file still downloads all of it here.
        val range = ex.requestHeaders.getFirst("Range")?.let { Regex("bytes=(\\d+)-(\\d*)").matchEntire(it.trim()) }
        if (range == null) {
            ex.sendResponseHeaders(200, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
            return
        }
        val start = range.groupValues[1].toLong()
        val end = (range.groupValues[2].toLongOrNull() ?: (bytes.size - 1L)).coerceAtMost(bytes.size - 1L)
        if (start >= bytes.size || end < start) {
            ex.responseHeaders.add("Content-Range", "bytes */${bytes.size}")
            ex.sendResponseHeaders(416, -1)
            return
        }
        ex.responseHeaders.add("Content-Range", "bytes $start-$end/${bytes.size}")
        ex.sendResponseHeaders(206, end - start + 1)
        ex.responseBody.use { it.write(bytes, start.toInt(), (end - start + 1).toInt()) }
    }

    private fun reply(ex: HttpExchange, code: Int, body: JsonObject) {
        val bytes = body.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun obj(vararg pairs: Pair<String, Any?>) = JsonObject(pairs.filter { it.second != null }.associate { (k, v) ->
        k to when (v) { is JsonElement -> v; is Number -> JsonPrimitive(v); is Boolean -> JsonPrimitive(v); else -> JsonPrimitive(v.toString()) }
    })

    companion object {
        fun sha256(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

        /** A model file in the engine stand-in's format (stubs/native/llama_node.c): type llm, mmproj or whisper. */
        fun stubModel(type: String, vararg keys: Pair<String, Any>): ByteArray =
            (listOf("LLAMA-NODE-STUB 1", "type=$type") + keys.map { "${it.first}=${it.second}" }).joinToString("\n", postfix = "\n").toByteArray()

        /** Debian's nats-server on a free port of 127.0.0.1 with [token] auth, once it listens; and its URL. */
        fun natsServer(token: String): Pair<Process, String> {
            val port = ServerSocket(0).use { it.localPort }
            val server = ProcessBuilder("nats-server", "-a", "127.0.0.1", "-p", "$port", "--auth", token)
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
            val end = System.currentTimeMillis() + 10_000
            while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) {
                check(System.currentTimeMillis() < end) { "nats-server did not start" }
                Thread.sleep(50)
            }
            return server to "nats://127.0.0.1:$port"
        }
    }
}

/** Command line: Coordinator <httpPort> <natsUrl> <natsToken> [enrollCode...], then commands on stdin. */
fun main(args: Array<String>) {
    require(args.size >= 3) { "usage: Coordinator <httpPort> <natsUrl> <natsToken> [enrollCode...]" }
    val c = Coordinator(args[1], args[2], args[0].toInt()).start()
    args.drop(3).forEach(c::addEnrollCode)
    c.addModel("stub-llm", "Modèle doublure", Coordinator.stubModel("llm", "ctx" to 2048, "dim" to 256),
        mmproj = Coordinator.stubModel("mmproj", "image_tokens" to 16))
    c.addModel("stub-whisper", "Transcripteur doublure", Coordinator.stubModel("whisper", "lang" to "fr"), kind = "transcription")
    println("coordinator stand-in on ${c.baseUrl}, NATS ${args[1]}")
    c.systemProperties().forEach { (k, v) -> println("-D$k=$v") }
    generateSequence(::readLine).forEach { line ->
        val w = line.trim().split(Regex("\\s+"))
        runCatching {
            when (w[0]) {
                "chat" -> println(c.submitChat(listOf(ChatMessage("user", line.trim().removePrefix("chat").trim()))))
                "transcribe" -> println(c.submitTranscription(File(w[1]).readBytes()))
                "control" -> c.sendControl(w[1], w[2], w.getOrNull(3))
                "revoke" -> c.revokeKey()
                "release" -> c.setRelease(w[1].toInt(), w[1], File(w[2]).readBytes())
                "results" -> c.results.values.forEach(::println)
                else -> println("commands: chat <text> | transcribe <wav> | control <nodeId> <action> [jobId] | revoke | release <code> <apk> | results")
            }
        }.onFailure { println("error: ${it.message}") }
    }
    c.stop()
}
