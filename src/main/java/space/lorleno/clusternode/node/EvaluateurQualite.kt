/*
 * Runs a fixed question set against the on-device model, scores each answer with text rules, saves
 * the scores as a JSON report in the cache and posts it to a coordinator server. lancer starts
 * passer on the caller's scope; passer loads the model if needed, calls interroger for each
 * question, builds the report, writes it with ecrire and then calls envoyer, which goes through
 * televerser. Every step is published through the etat flow: Repos, EnCours, Echec or Fini. Fini
 * also carries the upload status and a callback to renvoyer, and majEnvoi keeps both current. The
 * companion holds the scoring rules (juger and its helpers), server-message extraction and sharing
 * of a saved report.
 */
package space.lorleno.clusternode.node

import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.content.FileProvider
import java.io.File
import java.text.Normalizer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import space.lorleno.clusternode.BuildConfig
import space.lorleno.clusternode.data.NodeSettingsRepository
import space.lorleno.clusternode.protocol.ChatMessage
import space.lorleno.clusternode.protocol.JobParams

/**
 * Pose la batterie [BatterieQualite] au modèle, juge les réponses, écrit le
 * relevé [RapportQualite] en JSON et l'envoie au coordinateur.
 */
class EvaluateurQualite(
    private val controller: NodeController,
    private val context: Context,
) {

    /**
     * Only this class writes the state; the screen reads it through etat.
     */
    private val _etat = MutableStateFlow<EtatQualite>(EtatQualite.Repos)
    val etat: StateFlow<EtatQualite> = _etat.asStateFlow()

    private val reglages = NodeSettingsRepository(context)
    /**
     * The read and write timeouts bound the upload in televerser; a timeout surfaces as a failed
     * Result, not as a crash.
     */
    private val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Set by lancer and kept so that renvoyer can start a retry on the same scope after the
     * evaluation job has ended.
     */
    private var portee: CoroutineScope? = null
    /**
     * The running evaluation, used to ignore a second lancer and to cancel in arreter.
     */
    private var travail: Job? = null
    /**
     * The running upload, kept separately so that a retry never runs twice at once and arreter can
     * stop it.
     */
    private var envoiEnCours: Job? = null

    /**
     * Lance une évaluation, sur le modèle chargé s'il y en a un, sinon sur
     * [modeleSouhaite]. Sans l'un ni l'autre, l'écran le dit tout de suite.
     */
    fun lancer(scope: CoroutineScope, modeleSouhaite: String?, quantisation: String) {
        // A call made while an evaluation is running is dropped, not queued.
        if (travail?.isActive == true) return
        portee = scope
        // Progress is shown at 0 before the coroutine starts, so the screen leaves Repos at once.
        _etat.value = EtatQualite.EnCours(
            index = 0,
            total = BatterieQualite.questions.size,
            question = "",
        )
        travail = scope.launch { passer(modeleSouhaite, quantisation) }
    }

    /** Réessaie l'envoi du relevé affiché, sans repasser par le chargement. */
    fun renvoyer() {
        // Retries only apply to a report in Fini; in any other state, or before lancer has stored
        // a scope, this does nothing.
        if (envoiEnCours?.isActive == true) return
        val fini = _etat.value as? EtatQualite.Fini ?: return
        val scope = portee ?: return
        val fichier = File(fini.fichier)
        envoiEnCours = scope.launch { envoyer(fichier) }
    }

    /**
     * Cancels the upload and the evaluation, then returns to Repos; a report already written stays
     * on disk.
     */
    fun arreter() {
        envoiEnCours?.cancel()
        envoiEnCours = null
        travail?.cancel()
        travail = null
        _etat.value = EtatQualite.Repos
    }

    private suspend fun passer(modeleSouhaite: String?, quantisation: String) {
        val engin = controller.engine
        // A model already loaded takes precedence over the requested one, so the report always
        // names the model that actually answered.
        val modele = engin.loadedModelId ?: modeleSouhaite
        if (modele == null) {
            _etat.value = EtatQualite.Echec("Aucun modèle n’est installé sur cet appareil.")
            return
        }

        // The whole run, including any model load, happens inside the controller's local-chat
        // priority block; each return@ below leaves only this block.
        controller.withLocalChatPriority {
            if (engin.loadedModelId != modele) {
                // On a failed load the state becomes Echec, so the Fini check after the block
                // stops before any upload.
                if (!controller.loadModel(modele)) {
                    _etat.value = EtatQualite.Echec("Le modèle $modele n’a pas pu être chargé.")
                    return@withLocalChatPriority
                }
            }

            val total = BatterieQualite.questions.size
            controller.log(
                NodeEvent.Level.INFO,
                "Évaluation de la qualité : $total questions",
                LOG_SOURCE,
            )

            val debut = System.currentTimeMillis()
            val lignes = ArrayList<LigneQualite>(BatterieQualite.questions.size)
            for ((i, question) in BatterieQualite.questions.withIndex()) {
                // Cancellation is checked between questions; the state is then left as EnCours
                // until arreter resets it.
                if (!coroutineContext.isActive) return@withLocalChatPriority
                _etat.value = EtatQualite.EnCours(
                    index = i + 1,
                    total = total,
                    question = question.intitule,
                )
                lignes += interroger(question)
            }

            // LECTURE questions are not verifiable, and only a true verdict counts as correct, so
            // failed generations lower the score without being skipped.
            val evaluees = lignes.count { it.verifiable }
            val correctes = lignes.count { it.correct == true }
            // Rates of zero, which failed lines carry, are left out: with rates 10.0, 0.0 and 14.0
            // the mean is 12.0, not 8.0.
            val debitMoyen = lignes.map { it.tokPerSec }.filter { it > 0 }
                .let { if (it.isEmpty()) 0.0 else it.average() }

            // The same instant gives the readable date, the timestamp used for the file name, and
            // the end of the total duration.
            val maintenant = System.currentTimeMillis()
            val rapport = RapportQualite(
                date = horodatageLisible.format(Date(maintenant)),
                horodatage = maintenant,
                modele = modele,
                quantisation = quantisation.ifBlank { "" },
                backend = engin.loadedBackend ?: "cpu",
                contexte = engin.contextSize(),
                appareil = "${Build.MANUFACTURER} ${Build.MODEL}",
                android = "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})",
                application = BuildConfig.VERSION_NAME,
                questions = lignes.size,
                verifiables = evaluees,
                correctes = correctes,
                tokPerSecMoyen = arrondi(debitMoyen),
                dureeTotaleMs = maintenant - debut,
                lignes = lignes,
            )

            val fichier = ecrire(rapport)
            controller.log(
                NodeEvent.Level.INFO,
                "Évaluation terminée : $correctes/$evaluees · ${fichier.name}",
                LOG_SOURCE,
            )
            // The state becomes Fini only after the file is written, so its path always points to
            // an existing report at that moment.
            _etat.value = EtatQualite.Fini(rapport, fichier.absolutePath, EnvoiReleve.Inactif, ::renvoyer)
        }

        // Reaches the upload only when the block above finished normally; Echec or cancellation
        // leave another state here.
        val fini = _etat.value as? EtatQualite.Fini ?: return
        envoyer(File(fini.fichier))
    }

    /** Envoie le relevé et reporte l'issue de l'envoi dans l'état. */
    private suspend fun envoyer(fichier: File) {
        // Each status goes through majEnvoi, so it is dropped if the screen has left Fini in the
        // meantime.
        majEnvoi(EnvoiReleve.EnCours)
        televerser(fichier)
            .onSuccess { nom ->
                controller.log(NodeEvent.Level.INFO, "Relevé d’évaluation envoyé : $nom", LOG_SOURCE)
                majEnvoi(EnvoiReleve.Envoye(nom))
            }
            .onFailure { e ->
                // Pas un échec qui empêche quoi que ce soit : le fichier est là,
                // et l'écran le dit.
                val raison = e.message?.takeIf { it.isNotBlank() } ?: e.toString()
                controller.log(NodeEvent.Level.WARN, "Relevé d’évaluation non envoyé : $raison", LOG_SOURCE)
                majEnvoi(EnvoiReleve.Echoue(raison))
            }
    }

    /** Met à jour l'état d'envoi du relevé affiché, s'il y en a un. */
    private fun majEnvoi(envoi: EnvoiReleve) {
        // The report is copied with the new status; the renvoyer callback is passed again with it.
        val fini = _etat.value as? EtatQualite.Fini ?: return
        _etat.value = fini.copy(envoi = envoi, renvoyer = ::renvoyer)
    }

    /**
     * Remet le fichier au coordinateur, et dit s'il en a voulu.
     *
     * L'URL est celle des réglages ; sans adresse enregistrée, on prend
     * l'instance par défaut.
     */
    private suspend fun televerser(fichier: File): Result<String> = withContext(Dispatchers.IO) {
        // A deleted or unreadable file becomes a failed Result with a message for the screen, not
        // an exception.
        val octets = runCatching { fichier.readBytes() }.getOrElse {
            return@withContext Result.failure(IllegalStateException("Le relevé n’est plus sur l’appareil."))
        }
        // The size is checked before any network call against PLAFOND_OCTETS, so an oversized
        // report is never sent.
        if (octets.size > PLAFOND_OCTETS) {
            return@withContext Result.failure(
                IllegalStateException("Le relevé pèse ${octets.size / 1024} Ko : le serveur en accepte 512 au plus."),
            )
        }
        // A settings read that fails, or an empty or blank address, both fall back to
        // INSTANCE_PUBLIQUE.
        val coordinateur = runCatching { reglages.settings.first().coordinatorUrl }.getOrNull()
            ?.takeIf { it.isNotBlank() } ?: INSTANCE_PUBLIQUE

        // Trailing slashes are stripped so that an address saved with a final slash does not
        // produce a double slash before CHEMIN_ENVOI.
        val requete = Request.Builder()
            .url("${coordinateur.trimEnd('/')}$CHEMIN_ENVOI")
            .post(octets.toRequestBody(TYPE_JSON))
            .header("Accept", "application/json")
            .build()

        // Network errors and every error() call below are caught here and returned as a failed
        // Result.
        runCatching {
            http.newCall(requete).execute().use { response ->
                val corps = response.body?.string().orEmpty()
                // For a non-2xx response, the server's own reason is preferred over the bare
                // status code.
                if (!response.isSuccessful) {
                    error(messageServeur(corps) ?: "Le serveur a répondu ${response.code}.")
                }
                // Même sur un succès HTTP, le corps peut refuser le relevé.
                val lu = runCatching { json.parseToJsonElement(corps).jsonObject }.getOrNull()
                    ?: error("Le serveur a répondu sans rien dire de lisible.")
                // Only an explicit "ok": false is a refusal; a body with no ok field passes on to
                // the file-name check.
                if (lu["ok"]?.jsonPrimitive?.booleanOrNull == false) {
                    error(messageServeur(corps) ?: "Le serveur a refusé le relevé.")
                }
                // The non-blank "fichier" string is the success value, shown and logged as the
                // name the server gave the report.
                lu["fichier"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() }
                    ?: error("Le serveur a accepté le relevé sans le nommer.")
            }
        }
    }

    /**
     * Pose une question et juge la réponse.
     *
     * Une question sans réponse reste une ligne, marquée par [LigneQualite.erreur].
     */
    private suspend fun interroger(question: QuestionQualite): LigneQualite {
        // The duration covers the whole generate call, because onDelta ignores streamed chunks.
        val debut = System.currentTimeMillis()
        val resultat = controller.engine.generate(
            messages = listOf(
                ChatMessage(role = "system", content = CONSIGNE),
                ChatMessage(role = "user", content = question.intitule),
            ),
            params = JobParams(
                temperature = TEMPERATURE,
                maxTokens = question.maxTokens,
                topP = 0.95f,
            ),
            onDelta = {},
        )
        val duree = System.currentTimeMillis() - debut

        // onFailure is inline, so this return leaves interroger with an error line; the question
        // still counts toward the total and the average.
        resultat.onFailure { e ->
            return LigneQualite(
                id = question.id,
                question = question.intitule,
                teste = question.teste,
                reponse = "",
                dureeMs = duree,
                tokens = 0,
                tokPerSec = 0.0,
                controle = question.controle.name.lowercase(),
                verifiable = question.controle != Controle.LECTURE,
                correct = false,
                erreur = e.message ?: e.toString(),
            )
        }

        // Cannot throw here, since any failure has already returned above.
        val sortie = resultat.getOrThrow()
        val reponse = sortie.content.trim()
        // For LECTURE, juger gives null, so correct stays null rather than false.
        val correct = juger(question, reponse)

        return LigneQualite(
            id = question.id,
            question = question.intitule,
            teste = question.teste,
            reponse = reponse,
            dureeMs = duree,
            tokens = sortie.completionTokens,
            tokPerSec = arrondi(sortie.tokensPerSec),
            controle = question.controle.name.lowercase(),
            attendu = when {
                // Several accepted answers are kept side by side, for example "Paris | paris".
                question.attendus.isNotEmpty() -> question.attendus.joinToString(" | ")
                question.plafondMots > 0 -> "${question.plafondMots} mots"
                else -> null
            },
            verifiable = question.controle != Controle.LECTURE,
            correct = correct,
            finish = sortie.finishReason,
        )
    }

    /** Écrit le relevé dans `cache/logs/`, d'où il se partage. */
    private suspend fun ecrire(rapport: RapportQualite): File = withContext(Dispatchers.IO) {
        // The result of mkdirs is not checked; if the folder is missing, writeText throws.
        val repertoire = File(context.cacheDir, "logs").apply { mkdirs() }
        // The name uses the report's own timestamp to the second, in the yyyyMMdd-HHmmss format.
        val nom = "evaluation-${nomFichier.format(Date(rapport.horodatage))}.json"
        val fichier = File(repertoire, nom)
        fichier.writeText(json.encodeToString(RapportQualite.serializer(), rapport))
        fichier
    }

    companion object {
        /**
         * Tag passed with every log entry from this class.
         */
        private const val LOG_SOURCE = "llama"

        /** Où remettre le relevé quand aucune adresse n'est enregistrée. */
        private val INSTANCE_PUBLIQUE get() = System.getProperty("clusternode.INSTANCE_PUBLIQUE") ?: "https://api.coordinateur.example"

        private const val CHEMIN_ENVOI = "/api/public/evaluation"

        /** Taille maximale du relevé que le serveur accepte. */
        private const val PLAFOND_OCTETS = 512 * 1024

        /**
         * A low temperature keeps sampling close to the most likely tokens, which makes answers
         * more repeatable between runs.
         */
        private const val TEMPERATURE = 0.2f

        /** La consigne système posée avant chaque question. */
        private const val CONSIGNE =
            "Tu es Floky, un assistant qui tourne sur l’appareil de la personne qui te parle. " +
                "Réponds en français, de façon directe et brève."

        private val TYPE_JSON = "application/json".toMediaType()

        /**
         * prettyPrint keeps the saved report readable by eye, and encodeDefaults writes fields
         * that still hold their default values.
         */
        private val json = Json {
            prettyPrint = true
            encodeDefaults = true
            ignoreUnknownKeys = true
        }

        private val nomFichier = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.FRANCE)
        private val horodatageLisible = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.FRANCE)

        /**
         * Le motif que le serveur donne, s'il s'est expliqué.
         *
         * On lit `error.message`, puis `erreur`, `error` et `message` à plat ;
         * à défaut, le début du corps.
         */
        private fun messageServeur(corps: String): String? {
            // An empty body means no reason at all, so the caller uses its own message.
            if (corps.isBlank()) return null
            val depuisJson = runCatching {
                val racine = json.parseToJsonElement(corps).jsonObject
                val porteur = racine["error"]
                val imbrique = (porteur as? JsonObject)?.get("message")
                // The Elvis chain stops at the first key that is present. If error is an object
                // without message and there is no erreur, texte is that object, the cast below
                // gives null, and top-level message is never read.
                val texte = imbrique ?: racine["erreur"] ?: racine["error"] ?: racine["message"]
                (texte as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }
            }.getOrNull()
            // A body that is not JSON, such as an HTML error page, is cut to its first 160
            // characters.
            return depuisJson ?: corps.take(160)
        }

        /**
         * Partage le relevé déjà sur disque.
         *
         * On passe par le [FileProvider] : partager un `file://` échoue sur
         * Android 7 et plus.
         */
        fun partager(context: Context, chemin: String) {
            val fichier = File(chemin)
            // A missing file is ignored without any message.
            if (!fichier.exists()) return
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", fichier)
            val envoi = Intent(Intent.ACTION_SEND).apply {
                type = "application/json"
                putExtra(Intent.EXTRA_STREAM, uri)
                putExtra(Intent.EXTRA_SUBJECT, fichier.name)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            // FLAG_ACTIVITY_NEW_TASK lets startActivity work when the context is not an Activity.
            context.startActivity(
                Intent.createChooser(envoi, "Relevé d’évaluation").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }

        /**
         * Teste la réponse, sans jamais demander à un modèle de juger un autre.
         *
         * @return null sur une question [Controle.LECTURE], qui ne mesure rien.
         */
        fun juger(question: QuestionQualite, reponse: String): Boolean? = when (question.controle) {
            Controle.LECTURE -> null
            // A single matching expected answer is enough.
            Controle.CONTIENT -> question.attendus.any { contient(reponse, it) }
            // An empty answer has zero words and fails.
            Controle.MOTS_MAX -> mots(reponse).size in 1..question.plafondMots
            Controle.UNE_PHRASE -> unePhrase(reponse)
            Controle.TROIS_PUCES -> troisPuces(reponse)
        }

        /**
         * Recherche un mot, ou un nombre, dans une réponse, après [normaliser]
         * des deux côtés.
         */
        private fun contient(reponse: String, attendu: String): Boolean {
            val cherche = normaliser(attendu)
            // An expected answer that normalises to nothing matches no response.
            if (cherche.isEmpty()) return false
            val texte = normaliser(reponse)
            if (texte.isEmpty()) return false
            // Un nombre, ou un mot court, doit apparaître comme un mot entier.
            if (cherche.all { it.isDigit() } || cherche.length <= 3) {
                // Whole-word match: with "42", "il y a 42 pommes" matches and "420" does not.
                return texte.split(' ').any { it == cherche }
            }
            return texte.contains(cherche)
        }

        /** Découpe une réponse en mots. */
        private fun mots(reponse: String): List<String> =
            reponse.trim().split(Regex("\\s+"))
                .filter { it.isNotBlank() }

        @Suppress("ReturnCount")
        private fun unePhrase(reponse: String): Boolean {
            // Closing punctuation is removed before counting, so "Il fait beau." passes, while
            // "Oui. Non." keeps one mark and fails.
            val nettoyee = reponse.trim().trimEnd('.', '!', '?', '\u2026')
            if (nettoyee.isEmpty()) return false
            // Un saut de ligne, c'est déjà une liste qu'on ne demandait pas.
            if ('\n' in nettoyee) return false
            val marques = nettoyee.count { it == '.' || it == '!' || it == '?' || it == '\u2026' }
            return marques == 0
        }

        @Suppress("ReturnCount")
        private fun troisPuces(reponse: String): Boolean {
            // Blank lines are ignored, so spacing between bullets does not change the count.
            val lignes = reponse.lines().map { it.trim() }.filter { it.isNotEmpty() }
            if (lignes.size != 3) return false
            return lignes.all { ligne ->
                val tete = ligne.firstOrNull()
                // A leading digit counts as a mark, so numbered lines such as "1. Pomme" are
                // accepted.
                val puce = tete == '-' || tete == '*' || tete == '\u2022' || tete?.isDigit() == true
                // On retire la marque, puce ou numéro, avant de compter.
                val corps = ligne.dropWhile { !it.isLetter() }
                puce && mots(corps).size in 1..5
            }
        }

        /** Ramène le texte à la casse basse, en forme décomposée, avant de le nettoyer. */
        fun normaliser(texte: String): String {
            // Marks removed after NFD turn "Élève, à Paris!" into "eleve, a paris!", then any run
            // outside a–z and 0–9 becomes one space, giving "eleve a paris".
            val assouplie = texte.lowercase(Locale.FRANCE)
                .let { Normalizer.normalize(it, Normalizer.Form.NFD) }
                .replace(Regex("\\p{M}+"), "")
            return assouplie
                .replace(Regex("[^a-z0-9]+"), " ")
                .trim()
        }

        /**
         * Rounds to one decimal: 12.345 becomes 123.45, rounds to 123, then gives 12.3.
         */
        private fun arrondi(valeur: Double): Double = Math.round(valeur * 10.0) / 10.0
    }
}
