/*
 * Suspending wrapper that calls popLoop on the same controller and returns its result.
 */
package space.lorleno.clusternode.node

internal suspend fun NodeController.popLoopTask() = popLoop()
