/*
 * Exposes NodeController's connectionLoop through an internal suspending extension that only
 * delegates to it.
 */
package space.lorleno.clusternode.node

internal suspend fun NodeController.runConnectionLoop() {
    connectionLoop()
}
