package space.lorleno.clusternode.protocol

import kotlinx.serialization.Serializable

/**
 * Runtime health of a cluster node process.
 *
 * @param serviceUptimeS seconds the cluster-node process has been alive.
 * @param serviceStartCount how many times the cluster-node process has
 *   started.
 * @param connectedSince time of the most recent NATS connection, or null
 *   if none is known.
 * @param natsReconnects count of NATS reconnects.
 * @param lastCrash the most recent crash record, if any.
 */
@Serializable
data class StateRuntime(
    val serviceUptimeS: Long,
    val serviceStartCount: Int,
    val connectedSince: Long? = null,
    val natsReconnects: Int,
    val lastCrash: CrashRecord? = null,
)
