/*
 * Exposes NodeController's telemetryLoop through an internal suspending extension that only
 * delegates to it.
 */
package space.lorleno.clusternode.node

internal suspend fun NodeController.runTelemetryLoop() {
    telemetryLoop()
}
