/*
 * Maps every Preferences snapshot from source to its CALIBRATION entry, passing null through when
 * the key is unset.
 */
package space.lorleno.clusternode.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Flux de la calibration, ou null si absente. */
class CalibrationFlow(
    private val source: Flow<Preferences>,
) : Flow<String?> {
    /**
     * Each collection subscribes to source anew and emits once per snapshot.
     */
    override suspend fun collect(collector: FlowCollector<String?>) =
        source.collect { p -> collector.emit(p[NodeSettingsRepository.Keys.CALIBRATION]) }
}
