package space.lorleno.clusternode.node

import kotlinx.serialization.Serializable

/**
 * Rapport complet d'une session d'évaluation qualité : un en-tête décrivant ce qui a été
 * mesuré (modèle, backend, contexte, appareil), les lignes question par question, et un
 * résumé.
 */
@Serializable
data class RapportQualite(
    val date: String,
    val horodatage: Long,
    val modele: String,
    val quantisation: String,
    val backend: String,
    val contexte: Int,
    val appareil: String,
    val android: String,
    val application: String,
    val questions: Int,
    val verifiables: Int,
    val correctes: Int,
    val tokPerSecMoyen: Double,
    val dureeTotaleMs: Long,
    val lignes: List<LigneQualite>,
)
