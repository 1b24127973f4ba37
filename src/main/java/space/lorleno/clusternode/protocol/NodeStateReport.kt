package space.lorleno.clusternode.protocol

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * Rapport complet de l'état observé par le nœud.
 *
 * [capability] n'est jamais encodé tant qu'il reste nul.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class NodeStateReport(
    val protocol: Int = 1,
    val nodeId: String,
    val ts: Long,
    val identity: StateIdentity,
    val device: StateDevice,
    val runtime: StateRuntime,
    val models: StateModels,
    val settings: StateSettings,
    val permissions: StatePermissions,
    val power: StatePower,
    val jobs: StateJobs,
    val lastReject: StateReject? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val capability: NodeCapability? = null,
)
