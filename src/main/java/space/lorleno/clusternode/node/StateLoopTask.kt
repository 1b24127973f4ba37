/*
 * Suspending wrapper that calls stateLoop on the receiving controller and returns its result.
 */
package space.lorleno.clusternode.node

internal suspend fun NodeController.stateLoopTask() = stateLoop()
