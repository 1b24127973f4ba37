/*
 * Lists node activity states, each paired with its lowercase wire string.
 */
package space.lorleno.clusternode.protocol

enum class NodeState(val wire: String) {
    IDLE("idle"),
    BUSY("busy"),
    PAUSED("paused"),
    LOADING("loading"),
    ERROR("error"),
}
