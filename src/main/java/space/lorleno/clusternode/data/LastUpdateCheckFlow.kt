package space.lorleno.clusternode.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Flux de l'horodatage de la dernière vérif de mise à jour (0 si absent). */
class LastUpdateCheckFlow(
    private val source: Flow<Preferences>,
) : Flow<Long> {
    /**
     * A missing key emits 0L rather than null. It re-emits whenever any other key changes.
     */
    override suspend fun collect(collector: FlowCollector<Long>) =
        source.collect { p -> collector.emit(p[NodeSettingsRepository.Keys.LAST_UPDATE_CHECK] ?: 0L) }
}
