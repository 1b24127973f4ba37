package space.lorleno.clusternode.node

import space.lorleno.clusternode.nats.LinkState
import space.lorleno.clusternode.profile.DeviceProfiler
import space.lorleno.clusternode.protocol.DeviceProfile
import space.lorleno.clusternode.protocol.NodeCapability
import space.lorleno.clusternode.protocol.NodeState
import space.lorleno.clusternode.telemetry.DeviceSnapshot

/**
 * État complet remonté à l'UI.
 */
data class NodeUiState(
    val state: NodeState = NodeState.PAUSED,
    val linkState: LinkState = LinkState.DISCONNECTED,
    val registered: Boolean = false,
    val loadedModel: String? = null,
    val currentJobId: String? = null,
    val lastTokensPerSec: Double = 0.0,
    val snapshot: DeviceSnapshot? = null,
    /** Raison du dernier passage en POPPED. */
    val lastPopReason: String? = null,
    /** Raison de l'auto-veto actif, le cas échéant. */
    val selfVeto: String? = null,
    val lastError: String? = null,
    /** Génération courante ; vide si aucune. */
    val currentGeneration: String = "",
    /** Dernière capacité connue du nœud. */
    val capability: NodeCapability? = null,
    val calibrating: Boolean = false,
    /** Profilage d'appareil en cours. */
    val profiling: Boolean = false,
    val profilingStep: DeviceProfiler.Step? = null,
    /** Dernier profil d'appareil connu. */
    val deviceProfile: DeviceProfile? = null,
    /** Une conversation locale est en cours. */
    val localChatActive: Boolean = false,
    /**
     * Rattrapage en cours ou dernier résultat.
     * `null` = jamais sollicité.
     */
    val rattrapage: EtatRattrapage? = null,
    /** Un téléchargement de modèle est en cours. */
    val downloadInProgress: Boolean = false,
)
