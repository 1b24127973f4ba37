/*
 * Waits on stateTrigger.receive() and discards the received value, so callers learn only that a
 * trigger arrived.
 */
package space.lorleno.clusternode.node

internal suspend fun NodeController.awaitStateTrigger() {
    stateTrigger.receive()
}
