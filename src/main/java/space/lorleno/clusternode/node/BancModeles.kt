/*
 * Benchmarks catalog models on the device, one after another. For each candidate it downloads the
 * model if absent, times its loading, measures sustained decoding speed and then answers a battery
 * of quality questions, publishing progress and a time estimate through the etat flow. demarrer
 * launches passer in the caller's scope, and passer calls mesurer for each candidate. In a finally
 * block that ignores cancellation, conclure picks a winner and an optional more accurate second
 * model, saves and reports the result, selects the winner and deletes the models the run
 * downloaded but did not keep. The companion object holds the pure selection rules and the texts
 * explaining the choice, while portee, travail and debitOctets are shared by the running job, the
 * download collector and the time estimate.
 */
package space.lorleno.clusternode.node

import android.os.Build
import java.util.Locale
import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import space.lorleno.clusternode.BuildConfig
import space.lorleno.clusternode.data.BancResultat
import space.lorleno.clusternode.data.BancResultatsStore
import space.lorleno.clusternode.data.CatalogModel
import space.lorleno.clusternode.data.DownloadState
import space.lorleno.clusternode.data.MesureBanc
import space.lorleno.clusternode.data.MesureReleve
import space.lorleno.clusternode.data.ModelStore
import space.lorleno.clusternode.data.NodeSettingsRepository
import space.lorleno.clusternode.data.ProfilReleve
import space.lorleno.clusternode.data.ReleveBanc
import space.lorleno.clusternode.data.Temoin
import space.lorleno.clusternode.data.VerdictServeur
import kotlinx.coroutines.flow.FlowCollector
import space.lorleno.clusternode.profile.ModelPrediction
import space.lorleno.clusternode.protocol.ChatMessage
import space.lorleno.clusternode.protocol.JobParams

/**
 * Holds at most one benchmark run at a time; the state starts at Repos and moves through EnCours
 * to Fini or Echec.
 */
class BancModeles(
    private val controller: NodeController,
    private val modelStore: ModelStore,
    private val resultats: BancResultatsStore,
    private val settingsRepo: NodeSettingsRepository,
) {

    private val _etat = MutableStateFlow<EtatBanc>(EtatBanc.Repos)
    val etat: StateFlow<EtatBanc> = _etat.asStateFlow()

    /**
     * Scope given to the last demarrer call, reused to launch the download progress collector and
     * the report upload, so those coroutines are children of the scope rather than of the
     * benchmark job.
     */
    private var portee: CoroutineScope? = null
    /**
     * Job of the current run; arreter clears it, the same run's conclure clears it, and conclure
     * compares it by identity with its own job.
     */
    private var travail: Job? = null

    /** Débit de téléchargement estimé, en octets par seconde. */
    private var debitOctets: Long = DEBIT_RESEAU_DEFAUT

    /**
     * False when no run was started, or when the job has completed or been cancelled.
     */
    fun enCours(): Boolean = travail?.isActive == true

    /**
     * Lance le banc sur les candidats donnés, en téléchargeant ceux qui ne sont pas encore installés.
     */
    fun demarrer(scope: CoroutineScope, candidats: List<CatalogModel>) {
        // A second call while a run is active is ignored and leaves the state unchanged.
        if (enCours()) return
        // An empty list fails at once, without launching a job and without replacing portee.
        if (candidats.isEmpty()) {
            _etat.value = EtatBanc.Echec("Aucun modèle ne tient sur ce téléphone.")
            return
        }
        portee = scope
        travail = scope.launch { passer(candidats) }
    }

    fun arreter() {
        // Cancelling does not discard the work: passer's finally block still runs conclure on
        // whatever was already measured.
        travail?.cancel()
        travail = null
    }

    /** Arrête le banc et revient à l'état de repos. */
    fun oublier() {
        arreter()
        _etat.value = EtatBanc.Repos
    }

    private suspend fun passer(candidats: List<CatalogModel>) {
        val debut = System.currentTimeMillis()
        val faites = mutableListOf<MesureBanc>()
        // The installed set is taken once, before any download, so models fetched during the run
        // are later recognised as downloaded by the bench.
        modelStore.refresh()
        val installes = modelStore.models.value.map { it.id }.toSet()
        val aTelecharger = octetsATelecharger(candidats, installes)
        Temoin.noter("banc", "depart", "%d modèles · %s".format(candidats.size, go(aTelecharger)))
        controller.log(NodeEvent.Level.INFO, "Banc d’essai : ${candidats.size} modèles à mesurer", "llama")

        try {
            for ((i, modele) in candidats.withIndex()) {
                // After cancellation the remaining candidates are skipped rather than the loop
                // being broken, so faites keeps only the completed measurements.
                if (!coroutineContext.isActive) continue
                faites += mesurer(modele, i, candidats, faites, installes)
            }
        } finally {
            // Même interrompu, le banc conclut sur ce qu'il a déjà mesuré.
            val moi = coroutineContext[Job]
            // moi is read before entering NonCancellable, whose context would otherwise report the
            // NonCancellable job; NonCancellable lets conclure's suspending calls finish even
            // though this job may already be cancelled.
            withContext(NonCancellable) { conclure(faites, candidats, debut, moi) }
        }
    }

    /**
     * A failed download or a failed load does not throw: it becomes a measurement with echec and
     * the elapsed time set, so the caller's loop moves on to the next candidate.
     */
    private suspend fun mesurer(
        modele: CatalogModel,
        index: Int,
        candidats: List<CatalogModel>,
        faites: List<MesureBanc>,
        dejaLa: Set<String>,
    ): MesureBanc {
        val debut = System.currentTimeMillis()
        // venu is checked at this moment, and telechargeParLeBanc is true only if the model is
        // absent both now and at the start of the run; conclure deletes such models unless they
        // are kept.
        val venu = modelStore.find(modele.id) != null
        var mesure = MesureBanc(
            modelId = modele.id,
            nom = nomClair(modele),
            quant = modele.quant,
            tailleOctets = modele.sizeBytes,
            scoreCatalogue = modele.scoreQualite,
            telechargeParLeBanc = !venu && modele.id !in dejaLa,
        )

        // --- 1. Téléchargement, avec la progression publiée ----------------------------------
        publier(index, candidats, faites, modele, PhaseBanc.TELECHARGEMENT, 0f, 0, 0, 0L)
        if (!venu) {
            Temoin.noter("banc", "téléchargement", "${modele.id} ${go(modele.sizeBytes)}")
            // suivi is null when no scope has been recorded.
            val suivi = suivreTelechargement(index, candidats, faites, modele)
            // Le suivi de progression s'arrête dès que le téléchargement est fini.
            val resultat = try { modelStore.downloadModel(modele.id, modele.url, modele.sizeBytes) } finally { suivi?.cancel() }
            // Only the Result's failure is examined, and a failure without a message gets a
            // generic reason.
            val echec = resultat.exceptionOrNull()
            if (echec != null) {
                val raison = echec.message ?: "téléchargement interrompu"
                Temoin.noter("banc", "échec", "${modele.id} $raison")
                return mesure.copy(dureeMs = System.currentTimeMillis() - debut, echec = raison)
            }
        }

        // --- 2. Chargement, chronométré ------------------------------------------------------
        publier(index, candidats, faites, modele, PhaseBanc.CHARGEMENT, 0f, 0, 0, modele.sizeBytes)
        val t0 = System.currentTimeMillis()
        val charge = controller.loadModel(modele.id)
        // Load time covers loadModel alone, excluding the download; for example, t0 at 1000 ms and
        // a return at 7500 ms gives chargementMs 6500.
        val ouverture = System.currentTimeMillis() - t0
        if (!charge) {
            Temoin.noter("banc", "échec", "${modele.id} chargement")
            return mesure.copy(
                chargementMs = ouverture,
                dureeMs = System.currentTimeMillis() - debut,
                echec = "le modèle n’a pas pu être chargé",
            )
        }
        mesure = mesure.copy(chargementMs = ouverture)
        Temoin.noter("banc", "chargé", "${modele.id} ${ouverture / 1000.0} s")

        // --- 3. Mesure de la vitesse, avec la priorité du chat local --------------------------
        val suivie = Ref.ObjectRef<MesureBanc>().apply { element = mesure }
        // The speed and quality phases run inside withLocalChatPriority, and mesurerModele writes
        // each partial result into suivie as it goes; VERDICT is published with fraction 1 before
        // the measurement is returned.
        return controller.withLocalChatPriority {
            val mesuree = mesurerModele(index, candidats, faites, modele, suivie, debut)
            publier(index, candidats, faites, modele, PhaseBanc.VERDICT, 1f, 0, 0, modele.sizeBytes)
            mesuree
        }
    }

    /** Vitesse soutenue, mesurée sur une réponse longue après une amorce courte ; 0 en cas d'échec. */
    private suspend fun vitesseSoutenue(): Double {
        // Une amorce courte chauffe le moteur : seule la réponse longue est mesurée.
        val ambiance = listOf(
            ChatMessage(role = "system", content = CONSIGNE),
            ChatMessage(role = "user", content = AMORCE),
        )
        // The warm-up result is ignored, failures included, so only the second call decides the
        // speed.
        controller.engine.generate(
            messages = ambiance,
            params = JobParams(temperature = 0.3f, maxTokens = JETONS_AMORCE, topP = 0.95f),
            onDelta = { },
        )
        val question = listOf(
            ChatMessage(role = "system", content = CONSIGNE),
            ChatMessage(role = "user", content = SOUTENU),
        )
        val issue = controller.engine.generate(
            messages = question,
            params = JobParams(temperature = 0.3f, maxTokens = JETONS_SOUTENUS, topP = 0.95f),
            onDelta = { },
        )
        // A failed generation gives 0.0, which is below both SEUIL_MEILLEUR and SEUIL_LECTURE when
        // retenir ranks the models.
        return issue.map { arrondi(it.tokensPerSec) }.getOrDefault(0.0)
    }

    /**
     * Collects the store's download states in portee until mesurer cancels the job; returns null
     * when demarrer never stored a scope.
     */
    private fun suivreTelechargement(
        index: Int,
        candidats: List<CatalogModel>,
        faites: List<MesureBanc>,
        modele: CatalogModel,
    ): Job? = portee?.launch {
        modelStore.download.collect(BancModelesTelechargementCollector(modele, this@BancModeles, index, candidats, faites))
    }

    /** Publie l'état courant du banc, avec l'estimation du temps restant. */
    private fun publier(
        index: Int,
        candidats: List<CatalogModel>,
        faites: List<MesureBanc>,
        modele: CatalogModel,
        phase: PhaseBanc,
        fraction: Float,
        question: Int,
        questions: Int,
        octetsFaits: Long,
    ) {
        // index is shown 1-based, the fraction is clamped to 0..1, and meilleur reruns retenir
        // over the measurements done so far, so the shown leader can change after each model.
        _etat.value = EtatBanc.EnCours(
            index = index + 1,
            total = candidats.size,
            modele = modele,
            phase = phase,
            fractionPhase = fraction.coerceIn(0f, 1f),
            question = question,
            questions = questions,
            octetsFaits = octetsFaits,
            octetsTotal = modele.sizeBytes,
            faites = faites,
            meilleur = retenir(faites),
            restantSecondes = restant(candidats, index, phase, fraction, faites),
        )
    }

    /**
     * Estimates the seconds left: the average sustained speed of successful measurements, or 5.0
     * tok/s when there are none, prices the questioning of every candidate from the current one
     * onward.
     */
    private fun restant(
        candidats: List<CatalogModel>,
        index: Int,
        phase: PhaseBanc,
        fraction: Float,
        faites: List<MesureBanc>,
    ): Int {
        // Vitesse moyenne des mesures réussies, sinon une vitesse supposée.
        val vitesse = faites.filter { it.reussi }.map { it.vitesseSoutenue }
            .let { if (it.isEmpty()) VITESSE_SUPPOSEE else it.average() }
        var total = 0.0
        for ((i, candidat) in candidats.withIndex()) {
            // Earlier candidates are finished and add nothing.
            if (i < index) continue
            // An installed model costs no download time; otherwise the time is its size over the
            // last observed throughput, floored at 1 byte/s. For example, 2e9 bytes at the default
            // 6e6 B/s gives about 333 s.
            val charge = if (modelStore.find(candidat.id) != null) 0.0
            else candidat.sizeBytes.toDouble() / debitOctets.coerceAtLeast(1L)
            // At 5.0 tok/s, interrogation is 192/5 + 12 = 50.4 s and jugement is 480/5 = 96 s, so
            // a future 2 GB model that is not installed adds about 333 + 12 + 50.4 + 96 ≈ 491 s.
            val interrogation = JETONS_SOUTENUS / vitesse + SECONDES_CHARGEMENT
            val jugement = JETONS_QUALITE / vitesse
            // For the current candidate only what remains of its phase counts; the download and
            // quality phases scale by their unfinished fraction.
            if (i == index) {
                total += when (phase) {
                    PhaseBanc.TELECHARGEMENT -> charge * (1f - fraction) + SECONDES_CHARGEMENT +
                        interrogation + jugement
                    PhaseBanc.CHARGEMENT -> SECONDES_CHARGEMENT + interrogation + jugement
                    PhaseBanc.VITESSE -> interrogation + jugement
                    PhaseBanc.QUALITE -> jugement * (1f - fraction)
                    PhaseBanc.VERDICT -> 0.0
                }
            } else {
                total += charge + SECONDES_CHARGEMENT + interrogation + jugement
            }
        }
        // The result is truncated and never falls below 5 seconds, even in the VERDICT phase.
        return total.toInt().coerceAtLeast(5)
    }

    private suspend fun conclure(faites: List<MesureBanc>, candidats: List<CatalogModel>, debut: Long, moi: Job?) {
        // complet requires every candidate to be measured with none failed, so a cancelled run or
        // a single failure records an incomplete result.
        val complet = faites.size == candidats.size && faites.all { it.echec == null }
        val sorties = faites.filter { it.reussi }
        val gagnant = retenir(sorties)
        // La place disponible pour le second : la place libre, plus ce que le banc a lui-même téléchargé.
        val place = modelStore.freeSpaceBytes() +
            faites.filter { it.telechargeParLeBanc }.sumOf { it.tailleOctets }
        // Example: with 20e9 bytes free plus a 3e9 model the bench downloaded, place is 23e9, so
        // the free-space check allows a pair of up to 11.5e9, but PAIRE_OCTETS_MAX still caps the
        // pair at 6e9.
        val second = retenirMeilleur(sorties, gagnant, place)
        val meilleur = BancResultat(
            horodatage = System.currentTimeMillis(),
            complet = complet,
            retenu = gagnant?.modelId,
            raison = raison(gagnant, faites),
            retenuMeilleur = second?.modelId,
            raisonMeilleur = raisonMeilleur(gagnant, second),
            mesures = faites,
            appareil = "${Build.MANUFACTURER} ${Build.MODEL}",
            application = BuildConfig.VERSION_NAME,
            dureeMs = System.currentTimeMillis() - debut,
        )
        // A run cancelled before any measurement saves nothing.
        if (faites.isNotEmpty()) resultats.enregistrer(meilleur)

        // --- Ménage : seuls les modèles retenus restent parmi ceux que le banc a téléchargés ----
        val aConserver = setOfNotNull(gagnant?.modelId, second?.modelId)
        // Without a winner nothing is selected or deleted, so the models the bench downloaded stay
        // installed.
        if (gagnant != null) {
            controller.selectModel(gagnant.modelId)
            faites.filter { it.telechargeParLeBanc && it.modelId !in aConserver }
                .forEach { modelStore.delete(it.modelId) }
        }

        // --- Le second modèle proposé est mémorisé dans les réglages ---------------------------
        if (faites.isNotEmpty()) {
            // When there is no second model, no candidate matches, and the setting is written with
            // a null id, an empty name and url, and 0 bytes.
            val photo = candidats.firstOrNull { it.id == second?.modelId }
            settingsRepo.setModeleMeilleur(
                modelId = second?.modelId,
                nom = second?.nom.orEmpty(),
                url = photo?.url.orEmpty(),
                octets = second?.tailleOctets ?: 0L,
            )
        }
        // --- Les téléchargements partiels des candidats non retenus sont jetés ----------------
        candidats.filter { it.id !in aConserver }.forEach { modelStore.discardPartial(it.id) }

        // envoyer reports only the successful measurements and sends nothing when there are none.
        envoyer(meilleur, sorties)
        Temoin.noter("banc", "origine", "banc")
        Temoin.noter("banc", if (complet) "retenu" else "arrêt",
            "${gagnant?.modelId ?: "aucun"} + ${second?.modelId ?: "aucun"} ${faites.size}/${candidats.size} ${meilleur.dureeMs / 1000} s")
        controller.log(
            NodeEvent.Level.INFO,
            "Banc terminé : ${gagnant?.modelId ?: "aucun modèle retenu"} ${second?.let { ", second modèle ${it.modelId}" }.orEmpty()} (${faites.size} mesurés sur ${candidats.size})",
            "llama",
        )

        // With no measurement at all, all() is true, so the state becomes Echec with the generic
        // message.
        // A run that oublier sent back to rest, or that a new run replaced, leaves the state and
        // the job to them.
        if (travail === moi || travail == null && _etat.value != EtatBanc.Repos) {
            // Echec is chosen only when there is no winner and every measurement failed, using the
            // first failure's reason; otherwise Fini carries the saved result, even a partial one.
            _etat.value = if (gagnant == null && faites.all { it.echec != null })
                EtatBanc.Echec(faites.firstOrNull()?.echec ?: "Aucun modèle n’a pu être mesuré.")
            else EtatBanc.Fini(meilleur)
        }
        // Clearing travail only for this run prevents an old run from clearing a newer run's job,
        // which would make enCours false while that run is active.
        if (travail === moi) travail = null
    }

    private fun envoyer(resultat: BancResultat, gagnants: List<MesureBanc>) {
        if (gagnants.isEmpty()) return
        // Le relevé reprend le profil de l'appareil (0 quand une valeur manque) et les mesures réussies.
        val profil = controller.ui.value.deviceProfile
        val book = ReleveBanc(
            modelePhone = Build.MODEL,
            appareil = "${Build.MANUFACTURER} ${Build.MODEL}",
            android = Build.VERSION.RELEASE.orEmpty(),
            application = BuildConfig.VERSION_NAME,
            horodatage = resultat.horodatage,
            profil = ProfilReleve(
                bandeGoS = profil?.memBandwidthGBs ?: 0.0,
                memoireVifMo = profil?.usableMemMB ?: 0L,
                memoireTotaleMo = profil?.totalMemMB ?: 0L,
                tenue = profil?.sustainRatio ?: 0.0,
            ),
            mesures = gagnants.map {
                MesureReleve(it.modelId, it.nom, it.tailleOctets, it.vitesseSoutenue, it.correctes, it.verifiables)
            },
            retenu = resultat.retenu,
            retenuMeilleur = resultat.retenuMeilleur,
        )
        // The upload runs in portee, apart from the benchmark job, and is not started if no scope
        // was stored.
        portee?.launch { transmettre(book) }
    }

    /** Un modèle mesuré : vitesse soutenue, puis qualité sur la batterie de questions. */
    private suspend fun mesurerModele(
        index: Int,
        candidats: List<CatalogModel>,
        faites: List<MesureBanc>,
        modele: CatalogModel,
        mesure: Ref.ObjectRef<MesureBanc>,
        departModele: Long,
    ): MesureBanc {
        publier(index, candidats, faites, modele, PhaseBanc.VITESSE, 0f, 0, 0, modele.sizeBytes)
        val vitesse = vitesseSoutenue()
        Temoin.noter("banc", "vitesse", "${modele.id} %s tok/s".format(un(vitesse)))
        // La mesure partielle reste visible de l'appelant même si la suite est interrompue.
        mesure.element = mesure.element.copy(vitesseSoutenue = vitesse)
        var bonnes = 0
        var total = 0
        val questions = BatterieQualite.questions
        var jetonsQualite = 0
        var surQualite = 0L
        // After cancellation the remaining questions are skipped, and the counts cover only the
        // questions already asked.
        for ((i, question) in questions.withIndex()) {
            if (!coroutineContext.isActive) continue
            // Example: with 10 questions, the third one publishes fraction 0.2 and question 3 of
            // 10.
            publier(index, candidats, faites, modele, PhaseBanc.QUALITE, i.toFloat() / questions.size, i + 1, questions.size, modele.sizeBytes)
            val debutTour = System.currentTimeMillis()
            // Les morceaux diffusés ne servent pas ici : seule la réponse complète est jugée.
            val tour = controller.engine.generate(
                listOf(
                    ChatMessage(
                        "system",
                        CONSIGNE,
                    ),
                    ChatMessage("user", question.intitule),
                ),
                JobParams(0.2f, question.maxTokens, 0.95f),
            ) { }.getOrNull()
            // Elapsed time is added even for a failed round whose tokens are not counted, which
            // lowers the quality-phase speed.
            surQualite += System.currentTimeMillis() - debutTour
            if (tour != null) {
                jetonsQualite += tour.completionTokens
                // juger returns null for an answer it cannot check, and such answers count in
                // neither total nor bonnes.
                EvaluateurQualite.juger(question, tour.content.trim())?.let {
                    total++
                    if (it) bonnes++
                }
            }
        }
        // Example: 960 tokens over 120 000 ms gives 8.0 tok/s; with no elapsed time the speed is
        // 0.
        val vitesseQualite = if (surQualite > 0) arrondi(jetonsQualite * 1000.0 / surQualite) else 0.0
        // dureeMs starts at departModele, so it also covers the speed phase.
        mesure.element = mesure.element.copy(
            vitesseQuestions = vitesseQualite,
            correctes = bonnes, verifiables = total,
            dureeMs = System.currentTimeMillis() - departModele,
        )
        Temoin.noter("banc", "qualité", "${modele.id} $bonnes/$total %s tok/s".format(un(vitesseQualite)))
        controller.log(
            NodeEvent.Level.INFO,
            "Banc : ${modele.id} — ${un(mesure.element.vitesseSoutenue)} tok/s, $bonnes/$total",
            "llama",
        )
        return mesure.element
    }

    private suspend fun transmettre(releve: ReleveBanc) {
        // Any exception from the upload counts as not sent.
        val envoye = runCatching { VerdictServeur.envoyer(releve) }.getOrDefault(false)
        Temoin.noter("banc", "relevé", if (envoye) "envoyé" else "gardé ici")
    }

    /**
     * Forwards download progress for the model being benchmarked only, and updates the shared
     * throughput that restant uses.
     */
    private class BancModelesTelechargementCollector(
        private val modele: CatalogModel,
        private val modeles: BancModeles,
        private val index: Int,
        private val candidats: List<CatalogModel>,
        private val faites: List<MesureBanc>,
    ) : FlowCollector<DownloadState?> {
        override suspend fun emit(value: DownloadState?) {
            val etat = value ?: return
            if (etat.modelId != modele.id) return
            // A zero or negative rate keeps the last known throughput.
            if (etat.bytesPerSec > 0) modeles.debitOctets = etat.bytesPerSec
            modeles.publier(
                index, candidats, faites, modele, PhaseBanc.TELECHARGEMENT,
                etat.fraction, 0, 0, etat.downloadedBytes,
            )
        }
    }

    companion object {
        private const val AMORCE = "Dis bonjour en une phrase."
        private const val CONSIGNE = "Tu es Floky, un assistant qui tourne sur l’appareil de la personne qui te parle. Réponds dans la langue de la question, de façon directe et brève."
        private const val DEBIT_RESEAU_DEFAUT = 6_000_000L
        const val ECART_INDIFFERENT = 1
        const val ECART_MEILLEUR = 2
        private const val JETONS_AMORCE = 16
        private const val JETONS_QUALITE = 480.0
        const val JETONS_SOUTENUS = 192
        const val MODELES_MAX = 4
        const val OCTETS_MAX = 10_000_000_000L
        const val PAIRE_OCTETS_MAX = 6_000_000_000L
        const val PLANCHER_CANDIDAT = 2.0
        const val PLANCHER_MESURE = 4.0
        private const val SECONDES_CHARGEMENT = 12.0
        const val SEUIL_LECTURE = 5.5
        const val SEUIL_MEILLEUR = 2.5
        private const val SOUTENU = "Explique en détail, étape par étape, comment on prépare une soupe de légumes pour quatre personnes."
        private const val VITESSE_SUPPOSEE = 5.0

        /**
         * Example: three family representatives of 4e9, 5e9 and 2e9 bytes, in score order, keep
         * the first two (9e9 ≤ 10e9) and stop at the third because 11e9 exceeds OCTETS_MAX; the
         * loop breaks rather than trying smaller later models.
         */
        fun candidats(catalogue: List<Pair<CatalogModel, ModelPrediction.Prediction?>>): List<CatalogModel> {
            // A candidate needs a prediction that fits and a predicted sustained speed of at least
            // PLANCHER_CANDIDAT.
            val tenables = catalogue
                .filter { (_, prediction) -> prediction != null && prediction.fits }
                .filter { (_, prediction) -> (prediction?.decodeSustainedTokPerSec ?: 0.0) >= PLANCHER_CANDIDAT }
            if (tenables.isEmpty()) return emptyList()
            // Un seul représentant par famille de modèles.
            val representants = tenables.groupBy { famille(it.first) }.mapNotNull { (_, variantes) ->
                variantes.sortedWith(
                    compareByDescending<Pair<CatalogModel, ModelPrediction.Prediction?>> { it.first.scoreQualite }
                        .thenBy { it.first.sizeBytes }
                ).firstOrNull()?.first
            }
            val tries = representants.sortedWith(
                compareByDescending<CatalogModel> { it.scoreQualite }.thenBy { it.sizeBytes }
            )
            // Au plus MODELES_MAX modèles, dans un budget d'octets (le premier passe toujours).
            val retenus = ArrayList<CatalogModel>(MODELES_MAX)
            var octets = 0L
            for (modele in tries) {
                if (retenus.size >= MODELES_MAX || (modele.sizeBytes + octets > OCTETS_MAX && retenus.isNotEmpty())) break
                retenus += modele
                octets += modele.sizeBytes
            }
            // The list is returned smallest first, so smaller models are downloaded and measured
            // first.
            return retenus.sortedBy { it.sizeBytes }
        }

        /**
         * Sums the sizes of candidates not in the installed set; a duplicate id in the list is
         * counted twice.
         */
        fun octetsATelecharger(candidats: List<CatalogModel>, dejaInstalles: Set<String>): Long =
            candidats.filter { it.id !in dejaInstalles }.sumOf { it.sizeBytes }

        /**
         * At the assumed speed each candidate adds 192/5 + 2×12 + 480/5 = 158.4 s. For example, 2
         * candidates with 3e9 bytes to download give 500 + 316.8, truncated to 816 s.
         */
        fun dureeEstimeeSecondes(candidats: List<CatalogModel>, dejaInstalles: Set<String>): Int =
            (octetsATelecharger(candidats, dejaInstalles).toDouble() / DEBIT_RESEAU_DEFAUT +
                candidats.size * (JETONS_SOUTENUS / VITESSE_SUPPOSEE + 2 * SECONDES_CHARGEMENT +
                    JETONS_QUALITE / VITESSE_SUPPOSEE)).toInt()

        /**
         * Tries the reading-speed tier first, then models at SEUIL_MEILLEUR or above, and falls
         * back to the fastest successful model when none reach that speed.
         */
        fun retenir(mesures: List<MesureBanc>): MesureBanc? {
            val reussies = mesures.filter { it.reussi }
            if (reussies.isEmpty()) return null
            leRapide(reussies, SEUIL_LECTURE)?.let { return it }
            val justes = reussies.filter { it.vitesseSoutenue >= SEUIL_MEILLEUR }
            if (justes.isEmpty()) return reussies.maxByOrNull { it.vitesseSoutenue }
            val record = justes.maxOf { it.correctes }
            // Models within ECART_INDIFFERENT correct answers of the best count as equally
            // accurate, and the fastest of them wins.
            return justes.filter { record - it.correctes <= ECART_INDIFFERENT }.maxByOrNull { it.vitesseSoutenue }
        }

        /**
         * Example with threshold 5.5: A at 6.0 tok/s with 7 correct, B at 8.0 with 6 and C at 9.0
         * with 4 give a record of 7; A and B are within one answer, so the faster B is returned.
         */
        private fun leRapide(reussies: List<MesureBanc>, seuil: Double): MesureBanc? {
            val rapides = reussies.filter { it.vitesseSoutenue >= seuil }
            if (rapides.isEmpty()) return null
            val record = rapides.maxOf { it.correctes }
            return rapides.filter { record - it.correctes <= ECART_INDIFFERENT }.maxByOrNull { it.vitesseSoutenue }
        }

        fun retenirMeilleur(mesures: List<MesureBanc>, rapide: MesureBanc?, placeLibreOctets: Long): MesureBanc? {
            if (rapide == null) return null
            val plusJustes = mesures
                .filter { it.reussi }
                .filter { it.modelId != rapide.modelId }
                .filter { it.vitesseSoutenue >= SEUIL_MEILLEUR }
                .filter { it.correctes - rapide.correctes >= ECART_MEILLEUR }
            // Only models that are at least ECART_MEILLEUR answers better than the winner and fast
            // enough for SEUIL_MEILLEUR qualify.
            if (plusJustes.isEmpty()) return null
            val record = plusJustes.maxOf { it.correctes }
            // The highest correct count wins, and ties go to the faster model.
            val meilleur = plusJustes.filter { it.correctes == record }.maxByOrNull { it.vitesseSoutenue }
                ?: return null
            // La paire doit tenir sous le plafond, et dans la moitié de la place libre quand elle est connue.
            val paire = rapide.tailleOctets + meilleur.tailleOctets
            // Example: a 2e9 winner and a 3.5e9 second make 5.5e9, under the cap; with 10e9 free
            // the half is 5e9, so no second model is proposed. A place of 0 skips the free-space
            // check.
            if (paire > PAIRE_OCTETS_MAX) return null
            if (placeLibreOctets > 0L && paire > placeLibreOctets / 2) return null
            return meilleur
        }

        /**
         * Returns an empty text when either model is missing.
         */
        fun raisonMeilleur(rapide: MesureBanc?, meilleur: MesureBanc?): String {
            if (rapide != null && meilleur != null) {
                return "Il répond mieux : ${meilleur.correctes} bonnes réponses sur ${meilleur.verifiables}" +
                    " contre ${rapide.correctes}, mais à ${un(meilleur.vitesseSoutenue)} mots par seconde" +
                    " au lieu de ${un(rapide.vitesseSoutenue)}."
            }
            return ""
        }

        /**
         * Chooses the explanation from the same speed thresholds that retenir uses, looking only
         * at the successful measurements.
         */
        fun raison(retenu: MesureBanc?, mesures: List<MesureBanc>): String {
            if (retenu == null) {
                return "Aucun modèle n’a répondu assez longtemps pour être mesuré."
            }
            val reussies = mesures.filter { it.reussi }
            val bilan = "${retenu.correctes} bonnes réponses sur ${retenu.verifiables}, à " +
                "${un(retenu.vitesseSoutenue)} mots par seconde."
            val lecteurs = reussies.filter { it.vitesseSoutenue >= SEUIL_LECTURE }
            if (lecteurs.isEmpty()) {
                // No successful model reached PLANCHER_MESURE, so the message gives only the
                // winner's speed.
                if (reussies.filter { it.vitesseSoutenue >= PLANCHER_MESURE }.isEmpty()) {
                    return "Aucun modèle n’a atteint ${entier(PLANCHER_MESURE)} mots par seconde sur ce téléphone" +
                        " : on garde le plus rapide, ${un(retenu.vitesseSoutenue)} mots par seconde."
                }
                return "Aucun modèle n’a atteint ${un(SEUIL_LECTURE)} mots par seconde, la vitesse de lecture" +
                    " : on garde le plus rapide des modèles justes, $bilan"
            }
            val record = lecteurs.maxOf { it.correctes }
            // Rivals are other reading-speed models within ECART_INDIFFERENT answers of the best;
            // their presence means the winner was chosen for its speed.
            val rivaux = lecteurs.filter {
                record - it.correctes <= ECART_INDIFFERENT && it.modelId != retenu.modelId
            }
            return if (rivaux.isEmpty()) "C’est le plus juste des modèles qui suivent la lecture : $bilan"
            else "À justesse équivalente, c’est le plus rapide : $bilan"
        }

        /**
         * Keeps the part before " · ", falling back to the full name when that part is blank.
         */
        fun nomClair(modele: CatalogModel): String =
            modele.name.substringBefore(" · ").trim().ifEmpty { modele.name }

        /** Nom sans quantification, normalisé, suivi du nombre de paramètres. */
        private fun famille(modele: CatalogModel): String {
            // Example: the name "Alpha-3B Q4_K_M · chat" with quant "Q4_K_M" becomes "alpha-3b
            // q4_k_m ". Removing the quant and replacing the other characters with spaces leaves
            // "alpha 3b" after trimming, so the key is "alpha 3b#3.0" when paramsB is 3.0.
            val quant = modele.quant.lowercase(Locale.FRANCE)
            val nom = modele.name.substringBefore("·").lowercase(Locale.FRANCE)
            // Letters outside a-z, accented ones included, are treated as separators.
            val base = Regex("[^a-z0-9.]+")
                .replace(if (quant.isNotBlank()) nom.replace(quant, " ") else nom, " ")
                .trim()
            // A non-positive paramsB falls back to the size parsed from the name, and then to 0.0.
            val parametres = modele.paramsB.takeIf { it > 0.0 } ?: ModelPrediction.paramsFromName(modele) ?: 0.0
            return "$base#$parametres"
        }

        /**
         * Rounds half up to one decimal; for example, 7.46 becomes 7.5.
         */
        private fun arrondi(valeur: Double): Double = Math.round(valeur * 10.0) / 10.0

        /**
         * The French locale gives a decimal comma; for example, 7.5 becomes "7,5".
         */
        private fun un(valeur: Double): String = "%.1f".format(Locale.FRANCE, valeur)

        private fun entier(valeur: Double): String = "%.0f".format(Locale.FRANCE, valeur)

        /**
         * Uses decimal gigabytes; for example, 2 500 000 000 bytes becomes "2,5 Go".
         */
        private fun go(octets: Long): String = "%.1f Go".format(Locale.FRANCE, octets / 1e9)
    }
}
