/*
 * Sends a conversation to the coordinator and reads the streamed answer. stream builds the JSON
 * body and request, runs the blocking OkHttp call on the IO dispatcher, and reads the event stream
 * line by line. Each non-empty text fragment is passed to onDelta as it arrives and also added to
 * the final text. Network errors, non-2xx statuses and malformed JSON come back as a failed Result
 * rather than a thrown exception.
 */
package space.lorleno.clusternode.chat

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.contentOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import space.lorleno.clusternode.protocol.ChatMessage

/**
 * L'API de conversation du coordinateur, pour la route « parc » du chat.
 *
 * Format (la doublure du coordinateur sert exactement ceci) :
 *
 *   POST {coordinatorUrl}/v1/chat/completions
 *   Authorization: Bearer {apiKey}
 *   Content-Type: application/json
 *   Accept: text/event-stream
 *   {"model": "...", "messages": [{"role": "system|user|assistant", "content": "..."}, ...],
 *    "max_tokens": 512, "temperature": 0.7, "stream": true, "private": true|false}
 *
 * Réponse 200, `text/event-stream` : une ligne `data: {json}` par fragment, lignes vides
 * entre les événements, et pour finir `data: [DONE]`. Chaque fragment :
 *   {"choices": [{"delta": {"content": "..."}}], "node": "nom du nœud"?,
 *    "usage": {"completion_tokens": n}?}
 * `node` (nœud qui sert la requête) et `usage` peuvent figurer dans n'importe quel fragment ;
 * on garde la dernière valeur vue. Sans `usage`, le nombre de fragments tient lieu de tokens.
 * Un statut hors 2xx est un échec ; le corps `{"error": "message"}` donne le message.
 * Seul le texte part au parc : les messages n'ont ni images ni parts.
 */
class ClusterChatApi(
    private val http: OkHttpClient = OkHttpClient(),
) {

    /** Ce que le parc a répondu : le texte entier, ses tokens, le nœud qui l'a servi. */
    data class Outcome(val content: String, val tokens: Int, val nodeName: String?)

    /**
     * onDelta runs on an IO dispatcher thread, not the caller's, and only receives non-empty
     * fragments.
     */
    suspend fun stream(
        url: String,
        apiKey: String,
        model: String,
        messages: List<ChatMessage>,
        maxTokens: Int,
        temperature: Float,
        prive: Boolean,
        timeoutMs: Long,
        onDelta: (String) -> Unit,
    ): Result<Outcome> = withContext(Dispatchers.IO) {
        runCatching {
            // Each message sends only its role and content.
            val corps = buildJsonObject {
                put("model", model)
                putJsonArray("messages") {
                    for (m in messages) addJsonObject {
                        put("role", m.role)
                        put("content", m.content)
                    }
                }
                put("max_tokens", maxTokens)
                put("temperature", temperature)
                put("stream", true)
                put("private", prive)
            }
            // trimEnd('/') drops trailing slashes, so a base address with or without one gives the
            // same path.
            val requete = Request.Builder()
                .url("${url.trimEnd('/')}/v1/chat/completions")
                .header("Authorization", "Bearer $apiKey")
                .header("Accept", "text/event-stream")
                .post(corps.toString().toRequestBody("application/json".toMediaType()))
                .build()
            // The derived client shares the base client's pool and adds timeouts for this call:
            // callTimeout caps the whole exchange, streaming included, and readTimeout caps each
            // wait for data. A long answer is therefore cut off after timeoutMs even if data keeps
            // flowing.
            val client = http.newBuilder()
                .callTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .readTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .build()
            // use closes the response on every path, including the exceptions thrown inside.
            client.newCall(requete).execute().use { reponse ->
                val source = reponse.body?.source() ?: throw IOException("Réponse vide du parc.")
                // On an error status the body is read in full; its "error" string becomes the
                // message, and otherwise the status is used, so a 503 with a plain-text body gives
                // "Le parc a répondu 503.".
                if (!reponse.isSuccessful) {
                    val texte = source.readUtf8()
                    val message = runCatching {
                        Json.parseToJsonElement(texte).jsonObject["error"]?.jsonPrimitive?.contentOrNull
                    }.getOrNull()
                    throw IOException(message ?: "Le parc a répondu ${reponse.code}.")
                }
                val contenu = StringBuilder()
                var fragments = 0
                var tokens: Int? = null
                var noeud: String? = null
                while (true) {
                    // Checked before each line read, so cancellation stops the loop at the next
                    // line; a read that is already blocked waits for data or the read timeout.
                    currentCoroutineContext().ensureActive()
                    val ligne = source.readUtf8Line() ?: break
                    // Lines without the data: prefix, such as the blank separators between events,
                    // are skipped.
                    if (!ligne.startsWith("data:")) continue
                    val donnee = ligne.removePrefix("data:").trim()
                    // [DONE] ends the loop; if the stream ends without it, the loop also ends
                    // normally with what has arrived.
                    if (donnee == "[DONE]") break
                    if (donnee.isEmpty()) continue
                    // A data line that is not a JSON object throws and fails the whole call, even
                    // though earlier fragments have already gone to onDelta.
                    val objet = Json.parseToJsonElement(donnee).jsonObject
                    objet["node"]?.jsonPrimitive?.contentOrNull?.let { noeud = it }
                    (objet["usage"] as? JsonObject)?.get("completion_tokens")?.jsonPrimitive?.intOrNull
                        ?.let { tokens = it }
                    val morceau = objet["choices"]?.jsonArray?.firstOrNull()?.jsonObject
                        ?.get("delta")?.jsonObject?.get("content")?.jsonPrimitive?.contentOrNull
                    if (!morceau.isNullOrEmpty()) {
                        contenu.append(morceau)
                        fragments++
                        onDelta(morceau)
                    }
                }
                // Without usage the token count is the fragment count, so three non-empty
                // fragments give tokens = 3.
                Outcome(contenu.toString(), tokens ?: fragments, noeud)
            }
        }
    }
}
