package space.lorleno.clusternode.node

import kotlinx.serialization.Serializable
import space.lorleno.clusternode.protocol.NodeCapability

/**
 * Une calibration enregistrée : la capacité mesurée, l'empreinte associée
 * et la taille du modèle en octets.
 */
@Serializable
data class CalibrationRecord(
    val capability: NodeCapability,
    val fingerprint: String,
    val modelSizeBytes: Long = 0L,
)
