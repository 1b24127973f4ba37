/*
 * Records user gestures while the setting is on and sends them in batches. noter appends to a
 * shared list under its lock and keeps it capped at 500 by dropping the oldest entries. demarrer
 * starts a loop that calls envoyer every 15 seconds. envoyer copies the list, posts it as one JSON
 * batch tagged with device, version and a per-process session id, and removes the sent gestures
 * only when the server answers with a success status. demarrer has to run first for the batches to
 * carry the device and version.
 */
package space.lorleno.clusternode.data

import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Un geste noté : l'écran, ce qui a été fait, et un détail sans texte de conversation. */
@Serializable
internal data class GesteTemoin(
    val horodatage: Long,
    val ecran: String,
    val geste: String,
    val detail: String,
)

/**
 * Le mode témoin : chaque écran ouvert et chaque bouton appuyé part vers le serveur, par lots,
 * tant que le réglage est actif. Hors mode témoin, rien n'est gardé.
 */
object Temoin {

    /**
     * The property is read on every access, so setting it at runtime changes the destination of
     * the next batch.
     */
    private val ADRESSE_TEMOIN get() = System.getProperty("clusternode.ADRESSE_TEMOIN")
        ?: "https://api.tableau.example/api/public/temoin"

    /** Intervalle entre deux lots. */
    private const val INTERVALLE_MS = 15_000L

    /** Au-delà, les gestes les plus anciens sont oubliés. */
    private const val GESTES_MAX = 500

    /** Suit le réglage « Mode témoin ». */
    @Volatile
    var actif: Boolean = false

    private val json = Json { encodeDefaults = true }
    private val http = OkHttpClient.Builder().callTimeout(20, TimeUnit.SECONDS).build()
    private val enAttente = ArrayList<GesteTemoin>()
    private var appareil = ""
    private var version = ""
    /**
     * Generated once when the object initializes, so every batch from the same process carries the
     * same session.
     */
    private val session = UUID.randomUUID().toString()

    /** Démarre l'envoi des lots sur [scope], pour cet appareil et cette version. */
    fun demarrer(scope: CoroutineScope, appareil: String, version: String) {
        this.appareil = appareil
        this.version = version
        // The loop ends when scope is cancelled; each call to demarrer starts another loop.
        scope.launch {
            while (isActive) {
                delay(INTERVALLE_MS)
                envoyer()
            }
        }
    }

    /** Note un geste ; sans effet hors mode témoin. */
    fun noter(ecran: String, geste: String, detail: String = "") {
        if (!actif) return
        synchronized(enAttente) {
            enAttente += GesteTemoin(System.currentTimeMillis(), ecran, geste, detail)
            // Trimming keeps the newest 500: at 501 gestures, the first one is removed.
            if (enAttente.size > GESTES_MAX) enAttente.subList(0, enAttente.size - GESTES_MAX).clear()
        }
    }

    /** Envoie les gestes en attente en un lot ; ils restent en attente si l'envoi échoue. */
    internal suspend fun envoyer(): Boolean = withContext(Dispatchers.IO) {
        // The copy is taken under the lock, so the HTTP call runs without holding it and noter is
        // never blocked by the network.
        val gestes = synchronized(enAttente) { enAttente.toList() }
        // With nothing pending it returns false without making a request.
        if (gestes.isEmpty()) return@withContext false
        val lot = LotTemoin(appareil, version, session, gestes)
        val envoye = runCatching {
            val corps = json.encodeToString(LotTemoin.serializer(), lot)
                .toRequestBody("application/json".toMediaType())
            http.newCall(Request.Builder().url(ADRESSE_TEMOIN).post(corps).build()).execute()
                .use { it.isSuccessful }
        }.getOrDefault(false)
        // Only the sent gestures are removed, so those noted while the request was running wait
        // for the next batch.
        if (envoye) synchronized(enAttente) { enAttente.removeAll(gestes.toSet()) }
        envoye
    }
}
