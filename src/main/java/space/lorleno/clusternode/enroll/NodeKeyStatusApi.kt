package space.lorleno.clusternode.enroll

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import space.lorleno.clusternode.protocol.NodeKeyStatus
import space.lorleno.clusternode.protocol.Protocol

/**
 * Client HTTP de relevé du statut de la clé de nœud
 * (`GET /api/node-key/status`). Aucune relance : un échec réseau, un code
 * non-200 ou un corps inexploitable rend `null`.
 */
class NodeKeyStatusApi {
    /**
     * Connect and read each time out after 10 s, and there is no retry.
     */
    private val http =
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build()

    /**
     * Relève l'état de `nodeKey` sur `baseUrl`. Rend `null` sur tout
     * échec (absence de configuration, erreur réseau, code non-200, corps
     * inexploitable).
     */
    suspend fun check(
        baseUrl: String,
        nodeKey: String,
    ): NodeKeyStatus? =
        withContext(Dispatchers.IO) {
            // Blank inputs return null before any request. A blank URL would otherwise reach
            // Request.Builder.url, outside runCatching, which throws on an invalid URL.
            if (baseUrl.isBlank() || nodeKey.isBlank()) return@withContext null
            val requete =
                Request.Builder()
                    .url("${baseUrl.trimEnd('/')}/api/node-key/status".toHttpUrlOrNull() ?: return@withContext null)
                    .header("Authorization", "Bearer $nodeKey")
                    .header("Accept", "application/json")
                    .build()
            // Network errors and timeouts from execute become null.
            runCatching {
                http.newCall(requete).execute().use { reponse ->
                    if (reponse.code != 200) return@runCatching null
                    interpreter(reponse.body?.string().orEmpty())
                }
            }.getOrNull()
        }

    /** Corps vide ou non décodable : rend `null`. */
    internal fun interpreter(body: String): NodeKeyStatus? =
        runCatching { Protocol.json.decodeFromString(NodeKeyStatus.serializer(), body) }.getOrNull()
}
