/*
 * Turns an enrollment code into an EnrollOutcome by posting it to the coordinator and reading the
 * reply. enroll builds and sends the request, and any thrown exception becomes Indisponible.
 * Otherwise interpreter sorts the status and body into three outcomes: Reussi on a 2xx with a
 * readable node key, Refuse when a failure carries a JSON object, and Indisponible otherwise. On a
 * refusal, classer picks the reason, and the text comes from the coordinator's message or from
 * phrase, followed by a hint from complement.
 */
package space.lorleno.clusternode.enroll

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Échange du code d'enrôlement contre une [Enrollment], auprès du **coordinateur**
 * (`POST /api/enroll`, corps `{ code }`).
 *
 * - succès : la clé de nœud et les champs qui l'accompagnent sont lus à plat dans la
 *   réponse ; sans clé de nœud lisible, `Indisponible`.
 * - refus avec un corps JSON : `Refuse`, avec la raison classée d'après le corps
 *   (`error`/`erreur`, `reason`/`type`, `message`) et le statut HTTP.
 * - refus sans corps lisible : `Indisponible` ; en 404, `pasEncore = true`, la saisie
 *   manuelle reste le repli.
 * - réseau : `Indisponible`.
 */
class EnrollmentApi {

  /**
   * Unknown fields in the coordinator's reply are ignored instead of failing the parse.
   */
  private val json = Json { ignoreUnknownKeys = true }

  internal val http: OkHttpClient =
    OkHttpClient.Builder()
      .connectTimeout(10, TimeUnit.SECONDS)
      .readTimeout(20, TimeUnit.SECONDS)
      .build()

  /**
   * A blank base URL returns at once, without any network call; the request runs on the IO
   * dispatcher.
   */
  suspend fun enroll(baseUrl: String, code: String): EnrollOutcome = withContext(Dispatchers.IO) {
    if (baseUrl.isBlank()) {
      return@withContext EnrollOutcome.Indisponible(
        "Aucune adresse de coordinateur : impossible d’échanger le code.",
        pasEncore = false,
      )
    }
    // Building the body with the JSON builder escapes any quotes or special characters in the
    // code.
    val corps = buildJsonObject { put("code", code) }.toString()
    val request =
      Request.Builder()
        .url("${baseUrl.trimEnd('/')}/api/enroll")
        .post(corps.toRequestBody("application/json".toMediaType()))
        .header("Accept", "application/json")
        .build()
    // Any exception thrown by the call becomes Indisponible with pasEncore = false, using the
    // exception's message when it has one.
    runCatching {
        http.newCall(request).execute().use { response ->
          interpreter(statut = response.code, body = response.body?.string().orEmpty())
        }
      }
      .getOrElse { EnrollOutcome.Indisponible(it.message ?: "Coordinateur injoignable.", pasEncore = false) }
  }

  /** Transcrit une réponse du coordinateur. */
  internal fun interpreter(statut: Int, body: String): EnrollOutcome {
    // Null when the body is empty, is not JSON, or is JSON but not an object, such as an array.
    val racine = runCatching { json.parseToJsonElement(body).jsonObject }.getOrNull()
    val code = Statut(statut)
    if (code.isSuccessful) {
      // A 2xx reply that cannot be read is reported as a compatibility gap (pasEncore = true), not
      // as a refusal.
      val objet = racine ?: return EnrollOutcome.Indisponible(MSG_REPONSE_COMPAT, pasEncore = true)
      // The aliases are tried in order, and the first non-blank value wins.
      val nodeKey = objet.texte("nodeKey", "node_key", "natsToken", "token")
      if (nodeKey.isNullOrBlank()) {
        return EnrollOutcome.Indisponible(MSG_REPONSE_COMPAT, pasEncore = true)
      }
      return EnrollOutcome.Reussi(
        Enrollment(
          nodeKey = nodeKey,
          apiKey = objet.texte("apiKey", "api_key"),
          ownerId = objet.texte("ownerId", "owner_id", "owner"),
          natsUrl = objet.texte("natsUrl", "nats_url"),
          coordinatorUrl = objet.texte("coordinatorUrl", "coordinator_url"),
          nodeName = objet.texte("nodeName", "node_name", "name"),
        )
      )
    }
    // Only a 404 without a JSON object sets pasEncore, which keeps manual entry as the fallback.
    if (racine == null) {
      // 404 = ce coordinateur n'a pas encore l'endpoint.
      return EnrollOutcome.Indisponible(
        if (code.code == 404) MSG_COORDINATEUR_ANCIEN else "Le coordinateur a répondu ${code.code}.",
        pasEncore = code.code == 404,
      )
    }
    // If error is a plain string, the cast gives null, and the lookups fall back to the top-level
    // fields, where error itself can serve as the message.
    val erreur = (racine["error"] ?: racine["erreur"]) as? JsonObject
    val wording = erreur?.texte("message") ?: racine.texte("message", "erreur", "error").orEmpty()
    val brut = erreur?.texte("reason", "type") ?: racine.texte("reason", "type").orEmpty()
    // An explicit reason or type takes priority, and the message is classified only when both are
    // blank.
    val raison = classer(brut.ifBlank { wording }, code.code)
    val bout = complement(erreur, raison)
    // Example: status 410 with an empty object gives DEJA_UTILISE and the sentence "Ce code a déjà
    // servi…", followed by the request for a new code.
    return EnrollOutcome.Refuse(raison, (wording.ifBlank { phrase(raison) } + bout).trim())
  }

  /**
   * runCatching absorbs the error thrown when a key holds an object or array, and null or blank
   * values move on to the next key.
   */
  private fun JsonObject.texte(vararg cles: String): String? =
    cles.firstNotNullOfOrNull { cle ->
      runCatching { get(cle)?.jsonPrimitive?.contentOrNull }.getOrNull()?.takeIf { it.isNotBlank() }
    }

  /**
   * Raison qu'indique le coordinateur, ou à défaut son message, complétée par le statut
   * HTTP.
   */
  private fun classer(brut: String, statut: Int): RefusEnrolement {
    // Branches are tested in order, so "rate_limited" sent with a 404 gives TROP_D_ESSAIS, not
    // INCONNU.
    val b = brut.lowercase()
    return when {
      b.contains("rate") || b.contains("too many") || b.contains("trop") ||
        statut == 429 -> RefusEnrolement.TROP_D_ESSAIS
      b.contains("expir") -> RefusEnrolement.EXPIRE
      b.contains("used") || b.contains("utilis") || b.contains("consum") ||
        b.contains("claimed") || b.contains("revoked") || b.contains("annul") ||
        statut == 409 || statut == 410 -> RefusEnrolement.DEJA_UTILISE
      b.contains("unknown") || b.contains("not_found") || b.contains("notfound") ||
        b.contains("invalid") || b.contains("inconnu") ||
        statut == 404 -> RefusEnrolement.INCONNU
      else -> RefusEnrolement.AUTRE
    }
  }

  /**
   * Ce que le coordinateur sait d'autre : ce qu'il reste, ou ce qu'il faut attendre. On
   * n'invente pas ce qu'il n'a pas dit.
   */
  private fun complement(erreur: JsonObject?, raison: RefusEnrolement): String =
    when (raison) {
      // The wait is rounded down to whole minutes but never goes below 1: 90000 ms gives 1 min,
      // and 30000 ms also gives 1.
      RefusEnrolement.TROP_D_ESSAIS ->
        erreur?.get("retryAfterMs")?.jsonPrimitive?.contentOrNull?.toLongOrNull()?.let { ms ->
          " Réessaie dans environ ${(ms / 60_000L).coerceAtLeast(1)} min."
        } ?: " Réessaie dans quelques minutes."
      else -> {
        // The remaining count is shown only for 1 to 5; for example, 1 gives "essai" and 3 gives
        // "essais".
        val reste = erreur?.get("attemptsLeft")?.jsonPrimitive?.contentOrNull?.toIntOrNull()
        (if (reste != null && reste in 1..5)
          " Il reste $reste essai${if (reste > 1) "s" else ""}." else "") +
          " Demande un nouveau lien ou un nouveau code à la personne qui t’a invité."
      }
    }

  private fun phrase(raison: RefusEnrolement): String =
    when (raison) {
      RefusEnrolement.EXPIRE -> "Ce code a expiré."
      RefusEnrolement.DEJA_UTILISE -> "Ce code a déjà servi sur un autre appareil."
      RefusEnrolement.INCONNU -> "Le coordinateur ne connaît pas ce code."
      RefusEnrolement.TROP_D_ESSAIS -> "Trop de tentatives depuis cette connexion."
      RefusEnrolement.AUTRE -> "Le coordinateur a refusé ce code."
    }

  /**
   * Only statuses 200 to 299 count as success; redirects and everything else go down the failure
   * path.
   */
  private class Statut(val code: Int) {
    val isSuccessful: Boolean
      get() = code in 200..299
  }

  private companion object {
    const val MSG_REPONSE_COMPAT =
      "Le coordinateur a accepté le code mais n’a pas renvoyé de clé de nœud. " +
        "Cette version de l’app ne sait pas lire sa réponse."
    const val MSG_COORDINATEUR_ANCIEN =
      "Le coordinateur ne sert pas encore l’enrôlement par code. " +
        "La saisie manuelle reste utilisable, en « Avancé »."
  }
}
