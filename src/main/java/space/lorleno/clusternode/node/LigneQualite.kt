package space.lorleno.clusternode.node

import kotlinx.serialization.Serializable

/** Une ligne du rapport qualité. */
@Serializable
data class LigneQualite(
    val id: String, val question: String, val teste: String, val reponse: String,
    val dureeMs: Long, val tokens: Int, val tokPerSec: Double,
    val controle: String, val attendu: String? = null, val verifiable: Boolean,
    val correct: Boolean? = null, val finish: String = "", val erreur: String? = null,
)
