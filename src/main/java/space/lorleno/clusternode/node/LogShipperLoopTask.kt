/*
 * Suspending NodeController extension that only forwards to logShipperLoop and returns its result.
 */
package space.lorleno.clusternode.node

internal suspend fun NodeController.logShipperLoopTask() = logShipperLoop()
