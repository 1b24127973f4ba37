/*
 * Holds the JSON configuration and NATS subject names shared by node and coordinator; per-node
 * subjects end with the node id and per-job subjects with the job id, so stateSubject("n1") gives
 * cluster.v1.state.n1.
 */
package space.lorleno.clusternode.protocol

import kotlinx.serialization.json.Json

/**
 * Conventions du protocole nœud ↔ coordinateur : le format JSON commun et les
 * sujets NATS propres à un nœud ou à un job. L'enregistrement et le pop sont
 * des requêtes sur `cluster.v1.register` et `cluster.v1.pop`.
 */
object Protocol {
    /**
     * Unknown keys are skipped, so a newer coordinator can add fields. Defaults such as
     * `protocol = 1` are written; null fields are left out of the output.
     */
    val json: Json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        explicitNulls = false
    }

    /**
     * The id is inserted as it is; NATS splits subjects on dots, so an id containing a dot adds
     * extra tokens to the subject.
     */
    fun telemetrySubject(nodeId: String): String = "cluster.v1.telemetry.$nodeId"

    fun stateSubject(nodeId: String): String = "cluster.v1.state.$nodeId"

    fun logsSubject(nodeId: String): String = "cluster.v1.logs.$nodeId"

    /** Ordres du coordinateur vers un nœud (ping, pause, resume, abort, reload_model, revoked). */
    fun controlSubject(nodeId: String): String = "cluster.v1.control.$nodeId"

    fun progressSubject(jobId: String): String = "cluster.v1.progress.$jobId"

    fun resultSubject(jobId: String): String = "cluster.v1.result.$jobId"

    /**
     * La clé de nœud portée par le jeton NATS (le jeton reçu à l'enrôlement est la clé) ;
     * null pour un jeton vide.
     */
    fun nodeKeyOf(token: String): String? = token.trim().takeIf { it.isNotEmpty() }
}
