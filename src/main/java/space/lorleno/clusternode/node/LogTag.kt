/*
 * Holds fixed lowercase tag strings as compile-time constants, usable wherever Kotlin requires a
 * constant expression, such as annotation arguments.
 */
package space.lorleno.clusternode.node

/**
 * Catégories de log.
 */
object LogTag {
    const val NATS = "nats"
    const val JOB = "job"
    const val LLAMA = "llama"
    const val SERVICE = "service"
    const val NODE = "node"
    const val MODEL = "model"
    const val CHAT = "chat"
    const val UPDATE = "update"
    const val TELEMETRY = "telemetry"
}
