package space.lorleno.clusternode.node

import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.isActive

import space.lorleno.clusternode.data.CatalogModel
import space.lorleno.clusternode.data.MesureBanc
import space.lorleno.clusternode.data.Temoin
import space.lorleno.clusternode.protocol.ChatMessage
import space.lorleno.clusternode.protocol.JobParams

/** Un modèle mesuré : vitesse soutenue, puis qualité sur la batterie de questions. */
private suspend fun BancModeles.mesurerModele(
        index: Int,
        candidats: List<CatalogModel>,
        faites: List<MesureBanc>,
        modele: CatalogModel,
        mesure: Ref.ObjectRef<MesureBanc>,
        departModele: Long,
    ): MesureBanc {
        publier(index, candidats, faites, modele, PhaseBanc.VITESSE, 0f, 0, 0, modele.sizeBytes)
        val vitesse = vitesseSoutenue()
        Temoin.noter("banc", "vitesse", "${modele.id} %s tok/s".format(BancModeles.Companion.un(vitesse)))
        // La mesure partielle reste visible de l'appelant même si la suite est interrompue.
        mesure.element = mesure.element.copy(vitesseSoutenue = vitesse)
        var bonnes = 0
        var total = 0
        val questions = BatterieQualite.questions
        var jetonsQualite = 0
        var surQualite = 0L
        for ((i, question) in questions.withIndex()) {
            // After cancellation the remaining questions are skipped without breaking out, so the
            // partial counts are still stored below.
            if (!coroutineContext.isActive) continue
            publier(index, candidats, faites, modele, PhaseBanc.QUALITE, i.toFloat() / questions.size, i + 1, questions.size, modele.sizeBytes)
            val debutTour = System.currentTimeMillis()
            // Les morceaux diffusés ne servent pas ici : seule la réponse complète est jugée.
            val tour = controller.engine.generate(
                listOf(
                    ChatMessage(
                        "system",
                        "Tu es Floky, un assistant qui tourne sur l’appareil de la personne qui te parle. Réponds dans la langue de la question, de façon directe et brève.",
                    ),
                    ChatMessage("user", question.intitule),
                ),
                JobParams(0.2f, question.maxTokens, 0.95f),
            ) { }.getOrNull()
            // Time spent on failed turns is still counted, which lowers vitesseQualite.
            surQualite += System.currentTimeMillis() - debutTour
            if (tour != null) {
                jetonsQualite += tour.completionTokens
                // A null verdict leaves the question out of total, so total can be lower than
                // questions.size.
                EvaluateurQualite.Companion.juger(question, tour.content.trim())?.let {
                    total++
                    if (it) bonnes++
                }
            }
        }
        // This is generation tokens per second over the question time only. For example, 300
        // tokens in 6000 ms gives 50.0. It is zero when no time was measured.
        val vitesseQualite = if (surQualite > 0) BancModeles.Companion.arrondi(jetonsQualite * 1000.0 / surQualite) else 0.0
        // dureeQualiteMs starts at departModele, so it also covers the speed phase.
        mesure.element = mesure.element.copy(
            vitesseQualite = vitesseQualite,
            bonnesReponses = bonnes, totalReponses = total,
            dureeQualiteMs = System.currentTimeMillis() - departModele,
        )
        Temoin.noter("banc", "qualité", "${modele.id} $bonnes/$total %s tok/s".format(BancModeles.Companion.un(vitesseQualite)))
        controller.log(
            NodeEvent.Level.INFO,
            "Banc : ${modele.id} — ${BancModeles.Companion.un(mesure.element.vitesseSoutenue)} tok/s, $bonnes/$total",
            "llama",
        )
        return mesure.element
    }
