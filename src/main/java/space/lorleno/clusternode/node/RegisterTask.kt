/*
 * Forwards to NodeController.register, suspending until it finishes and returning its result.
 */
package space.lorleno.clusternode.node

internal suspend fun NodeController.registerTask() = register()
