/*
 * Passes the current text of codeCorps to enrollment.enroller and suspends until it returns.
 */
package space.lorleno.clusternode

import androidx.compose.runtime.MutableState

internal suspend fun ClusterNodeApp.enrollWithCode(codeCorps: MutableState<String>) {
    enrollment.enroller(codeCorps.value)
}
