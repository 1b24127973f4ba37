/*
 * Forwards each ControlMessage unchanged to NodeController's handleControl through an internal
 * suspending extension.
 */
package space.lorleno.clusternode.node

import space.lorleno.clusternode.protocol.ControlMessage

internal suspend fun NodeController.dispatchControl(message: ControlMessage) {
    handleControl(message)
}
