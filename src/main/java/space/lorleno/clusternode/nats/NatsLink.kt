package space.lorleno.clusternode.nats

import android.util.Log
import io.nats.client.Connection
import io.nats.client.ConnectionListener
import io.nats.client.Dispatcher
import io.nats.client.Nats
import io.nats.client.Options
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

private const val TAG = "NatsLink"

/**
 * Liaison NATS côté nœud de cluster.
 *
 * - Connecte à l'URL NATS, avec un jeton si fourni.
 * - Publie, interroge et s'abonne sur le serveur, reconnecte seul
 *   (maxReconnects illimité).
 */
class NatsLink {

    @Volatile private var connection: Connection? = null
    /** Le dispatcher de chaque sujet abonné sur la connexion courante. */
    private val parSujet = ConcurrentHashMap<String, Dispatcher>()

    private val _state = MutableStateFlow(LinkState.DISCONNECTED)
    val state: StateFlow<LinkState> = _state.asStateFlow()

    /** Dernière erreur de connexion lisible. */
    private val _lastError = MutableStateFlow<String?>(null)
    val lastError: StateFlow<String?> = _lastError.asStateFlow()

    /** Compteur de reconnexions. */
    @Volatile var reconnects: Int = 0; private set

    /** Epoch ms de l'établissement de la session courante (0 si déconnecté). */
    @Volatile var connectedSince: Long = 0L; private set

    /** Appelé (thread NATS) à chaque connexion/reconnexion établie. */
    @Volatile var onConnected: (() -> Unit)? = null

    /**
     * This reads the client's live status rather than the state flow.
     */
    val isConnected: Boolean
        get() = connection?.status == Connection.Status.CONNECTED

    /**
     * Connecte au serveur NATS. Résultat : succès ou exception lisible
     * (auth refusée, serveur injoignable, TLS…).
     */
    suspend fun connect(url: String, token: String): Result<Unit> = withContext(Dispatchers.IO) {
        // Any previous connection is closed first. Its CLOSED event sets DISCONNECTED, and
        // CONNECTING is set right after.
        disconnect()
        _state.value = LinkState.CONNECTING
        _lastError.value = null

        // URL WebSocket sans port explicite : complétée avec le port par
        // défaut de son schéma.
        val serverUrl = normalizeNatsUrl(url)
        if (serverUrl != url) Log.i(TAG, "URL NATS complétée avec son port : $serverUrl")

        try {
            val options = Options.Builder().apply {
                server(serverUrl)
                connectionName("cluster-node")
                // Reconnexion sans limite, backoff progressif borné à 30 s.
                maxReconnects(-1)
                connectionTimeout(Duration.ofSeconds(10))
                pingInterval(Duration.ofSeconds(20))
                // Delay doubles per attempt and stops at 30 s: attempts 0 to 4 wait 1, 2, 4, 8 and
                // 16 s; from attempt 5 on, 32 s is capped to 30 s.
                reconnectDelayHandler { attempt ->
                    Duration.ofSeconds(minOf(30L, 1L shl minOf(attempt, 5L).toInt()))
                }
                connectionListener { _, event ->
                    when (event) {
                        ConnectionListener.Events.CONNECTED,
                        ConnectionListener.Events.RECONNECTED -> {
                            _state.value = LinkState.CONNECTED
                            connectedSince = System.currentTimeMillis()
                            // The first CONNECTED is not counted; only reconnections are.
                            if (event == ConnectionListener.Events.RECONNECTED) reconnects++
                            Log.i(TAG, "Connecté au coordinateur ($event)")
                            // A failing callback is swallowed so it never escapes into the
                            // client's listener thread.
                            runCatching { onConnected?.invoke() }
                        }
                        ConnectionListener.Events.DISCONNECTED -> {
                            // With unlimited reconnects the client keeps retrying, so a drop is
                            // shown as RECONNECTING. Only CLOSED means DISCONNECTED.
                            _state.value = LinkState.RECONNECTING
                            connectedSince = 0L
                            Log.w(TAG, "Déconnecté, tentatives de reconnexion en cours")
                        }
                        ConnectionListener.Events.CLOSED -> {
                            _state.value = LinkState.DISCONNECTED
                            connectedSince = 0L
                        }
                        else -> Unit
                    }
                }
                // A blank token means no token is sent.
                token.takeIf { it.isNotBlank() }?.toCharArray()?.let { token(it) }
            }.build()

            // Un échec de connexion initiale est remonté via lastError.
            connection = Nats.connect(options)
            _state.value = LinkState.CONNECTED
            // The CONNECTED event may already have set the start time from the listener thread; it
            // is kept if so.
            if (connectedSince == 0L) connectedSince = System.currentTimeMillis()
            Log.i(TAG, "Connexion établie : $url")
            Result.success(Unit)
        } catch (e: Throwable) {
            _state.value = LinkState.DISCONNECTED
            // An exception without a message falls back to its class name.
            _lastError.value = e.message ?: e.javaClass.simpleName
            Log.e(TAG, "Échec de connexion à $url", e)
            Result.failure(e)
        }
    }

    suspend fun disconnect() = withContext(Dispatchers.IO) {
        runCatching { connection?.close() }
        connection = null
        parSujet.clear()
        connectedSince = 0L
        _state.value = LinkState.DISCONNECTED
    }

    /** Publication best-effort : vrai si le message est parti. */
    fun publish(subject: String, payload: String): Boolean {
        val conn = connection ?: return false
        return runCatching {
            conn.publish(subject, payload.toByteArray(Charsets.UTF_8))
            true
        }.getOrElse {
            Log.w(TAG, "Publication impossible sur $subject : ${it.message}")
            false
        }
    }

    /** Publication + flush garanti. */
    suspend fun publishFlushed(subject: String, payload: String, timeout: Duration): Boolean = withContext(Dispatchers.IO) {
        val conn = connection ?: return@withContext false
        runCatching {
            conn.publish(subject, payload.toByteArray(Charsets.UTF_8))
            // Flush fails on timeout, and false is returned then even if the publish went out.
            conn.flush(timeout)
            true
        }.getOrElse {
            Log.w(TAG, "Échec de publication de $subject : ${it.message}")
            false
        }
    }

    /** Requête/réponse courte — null si aucune réponse n'est obtenue. */
    suspend fun request(subject: String, payload: String, timeout: Duration): String? =
        withContext(Dispatchers.IO) {
            val conn = connection ?: return@withContext null
            runCatching {
                // A null reply and any exception both give null.
                conn.request(subject, payload.toByteArray(Charsets.UTF_8), timeout)
                    ?.data?.toString(Charsets.UTF_8)
            }.getOrElse {
                Log.w(TAG, "Requête $subject sans réponse : ${it.message}")
                null
            }
        }

    fun subscribe(subject: String, handler: (String) -> Unit) {
        val conn = connection ?: return
        runCatching {
            // Subscribing again to a subject removes it first from the dispatcher that holds it,
            // so messages are not handled twice.
            parSujet[subject]?.unsubscribe(subject)
            conn.createDispatcher { msg ->
                runCatching { handler(msg.data.toString(Charsets.UTF_8)) }
                    .onFailure { Log.e(TAG, "Erreur de traitement sur $subject", it) }
            }.also { it.subscribe(subject); parSujet[subject] = it }
        }.onFailure { Log.e(TAG, "Abonnement impossible à $subject", it) }
    }
}

/**
 * Complète une URL WebSocket sans port explicite (port par défaut selon le
 * schéma).
 */
fun normalizeNatsUrl(raw: String): String {
    val url = raw.trim()
    if (url.isEmpty()) return url
    val scheme = url.substringBefore("://", "")
    // Other schemes and URLs without "://" are returned unchanged.
    if (scheme != "ws" && scheme != "wss") return url
    val authority = url.substringAfter("://").substringBefore('/')
    // Any colon in the authority counts as a port.
    if (':' in authority) return url   // port déjà présent
    val port = if (scheme == "wss") 443 else 80
    return "$scheme://$authority:$port${url.substringAfter("://").removePrefix(authority)}"
}
