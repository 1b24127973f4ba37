package space.lorleno.clusternode.data

import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Échange avec le serveur. On envoie ce que l'on a mesuré ; on reçoit, si le parc connaît déjà
 * l'appareil, le modèle retenu et éventuellement un meilleur modèle.
 *
 * Tolérant : toute erreur (réseau coupé, réponse en échec, corps inattendu) retombe sur null ou false.
 * La demande n'attend jamais le serveur au-delà de quelques secondes.
 */
object VerdictServeur {

    private val ADRESSE get() = System.getProperty("clusternode.ADRESSE") ?: "https://api.tableau.example/api/public"

    // Attente maximale de la demande ; au-delà, on continue sans verdict.
    private const val ATTENTE_MS = 4_000L

    /**
     * encodeDefaults makes fields left at their default values still appear in the uploaded JSON
     * instead of being dropped.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    // Court : la demande reste sur le chemin du lancement.
    private val court = OkHttpClient.Builder()
        .connectTimeout(3, TimeUnit.SECONDS)
        .readTimeout(3, TimeUnit.SECONDS)
        .callTimeout(4, TimeUnit.SECONDS)
        .build()

    // Client de la remontée, borné à vingt secondes par appel.
    private val lent = OkHttpClient.Builder()
        .callTimeout(20, TimeUnit.SECONDS)
        .build()

    /**
     * Demande le verdict du parc pour cet appareil. Null si le parc ne le connaît pas encore, ou si
     * on n'a pas pu joindre le serveur dans l'attente disponible.
     */
    suspend fun demander(appareil: String): VerdictConnu? = withContext(Dispatchers.IO) {
        // A blank device name never reaches the network.
        if (appareil.isBlank()) return@withContext null
        // runCatching AVEC le timeout à l'intérieur : il lève une TimeoutCancellationException qu'un
        // runCatching posé autour l'avalerait.
        withTimeoutOrNull(ATTENTE_MS) {
            runCatching {
                // Encoding keeps spaces or '&' in the device name from breaking the query; a space
                // becomes '+'.
                val appareilCode = URLEncoder.encode(appareil, Charsets.UTF_8.name())
                val adresse = "$ADRESSE/verdict?appareil=$appareilCode"
                // use closes the response on every path; any non-2xx status gives null without
                // reading the body.
                court.newCall(Request.Builder().url(adresse).build()).execute().use { reponse ->
                    if (!reponse.isSuccessful) return@use null
                    lire(reponse.body?.string().orEmpty(), appareil)
                }
            }.getOrNull()
        }
    }

    /**
     * Remonte une mesure. N'importe quelle erreur est avalée et donne false.
     */
    suspend fun envoyer(releve: ReleveBanc): Boolean = withContext(Dispatchers.IO) {
        runCatching {
            val corps = json.encodeToString(ReleveBanc.serializer(), releve)
                .toRequestBody("application/json".toMediaType())
            val requete = Request.Builder().url("$ADRESSE/banc").post(corps).build()
            // Only a 2xx status counts as accepted; use closes the response either way.
            lent.newCall(requete).execute().use { it.isSuccessful }
        }.getOrDefault(false)
    }

    fun lire(corps: String, appareil: String): VerdictConnu? {
        val racine = runCatching { Json.parseToJsonElement(corps).jsonObject }.getOrNull() ?: return null
        // A missing or non-boolean "connu" counts as unknown, so the whole verdict is dropped.
        val connu = (racine["connu"] as? JsonPrimitive)?.booleanOrNull ?: false
        if (!connu) return null

        // Without a usable retained model there is no verdict, while a bad alternative only drops
        // the alternative.
        val retenu = modele(racine["retenu"]) ?: return null
        val alternatif = modele(racine["retenuMeilleur"])

        // A missing or zero "releves" is raised to 1.
        return VerdictConnu(
            appareil = texte(racine["appareil"])?.takeIf { it.isNotBlank() } ?: appareil,
            releves = entier(racine["releves"]).toInt().coerceAtLeast(1),
            retenu = retenu,
            // L'alternatif n'est proposé que s'il est réellement autre chose qu'un doublon.
            retenuMeilleur = alternatif?.takeIf { it.id != retenu.id },
            depuis = texte(racine["depuis"]).orEmpty(),
        )
    }

    private fun modele(noeud: JsonElement?): ModeleVerdict? {
        val objet = noeud as? JsonObject ?: return null
        val id = texte(objet["id"])?.takeIf { it.isNotBlank() } ?: return null
        // Both http and https addresses pass this prefix test.
        val url = texte(objet["url"])?.takeIf { it.startsWith("http") } ?: return null
        return ModeleVerdict(
            id = id,
            nom = texte(objet["nom"])?.takeIf { it.isNotBlank() } ?: id,
            url = url,
            // Une taille négative est ramenée à zéro.
            octets = entier(objet["octets"]).coerceAtLeast(0),
        )
    }

    private fun texte(noeud: JsonElement?): String? {
        val source = noeud as? JsonPrimitive ?: return null
        // Toute autre primitive que du texte doit être ignorée, pas réécrite en chaîne.
        if (!source.isString) return null
        return source.content
    }

    /**
     * Un entier venu du réseau : 0 par défaut, jamais d'exception.
     */
    private fun entier(noeud: JsonElement?): Long {
        val source = noeud as? JsonPrimitive ?: return 0L
        // "12" reads directly, "12.7" becomes 12 through Double, and text, booleans or null give
        // 0. A quoted "42" is accepted too, since isString is not checked.
        return source.content.toLongOrNull() ?: source.content.toDoubleOrNull()?.toLong() ?: 0L
    }
}
