package space.lorleno.clusternode.data

import kotlinx.serialization.Serializable

/**
 * Relevé envoyé par un appareil : l’appareil, son profil et ses mesures, avec les choix retenus s’il y en a.
 */
@Serializable
data class ReleveBanc(
    val appareil: String,
    val modelePhone: String,
    val android: String,
    val application: String,
    val horodatage: Long,
    val profil: ProfilReleve,
    val mesures: List<MesureReleve>,
    val retenu: String? = null,
    val retenuMeilleur: String? = null,
)
