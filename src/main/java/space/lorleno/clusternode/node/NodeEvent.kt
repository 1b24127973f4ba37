package space.lorleno.clusternode.node

/** Une ligne du journal du nœud : affichée dans l'écran Journal et expédiée au coordinateur. */
data class NodeEvent(
    /** Epoch ms. */
    val timestamp: Long,
    val level: Level,
    val message: String,
    val tag: String,
) {
    /** Gravité, avec sa forme sur le fil (LogLine.level). */
    enum class Level(val wire: String) { DEBUG("debug"), INFO("info"), WARN("warn"), ERROR("error") }
}
