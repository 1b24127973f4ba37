/*
 * Turns each Preferences snapshot from source into a NodeContribution built from the job, token,
 * work-time and since counters, substituting zero for any absent key.
 */
package space.lorleno.clusternode.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Projette les Preferences en flow de [NodeContribution]. */
class ContributionFlow(
    private val source: Flow<Preferences>,
) : Flow<NodeContribution> {
    /**
     * Emits one NodeContribution per snapshot, so an empty store yields jobs 0, tokens 0, workMs 0
     * and since 0 rather than an error.
     */
    override suspend fun collect(collector: FlowCollector<NodeContribution>) {
        source.collect { p ->
            collector.emit(
                NodeContribution(
                    jobs = p[NodeSettingsRepository.Keys.CONTRIB_JOBS] ?: 0,
                    tokens = p[NodeSettingsRepository.Keys.CONTRIB_TOKENS] ?: 0L,
                    workMs = p[NodeSettingsRepository.Keys.CONTRIB_WORK_MS] ?: 0L,
                    since = p[NodeSettingsRepository.Keys.CONTRIB_SINCE] ?: 0L,
                ),
            )
        }
    }
}
