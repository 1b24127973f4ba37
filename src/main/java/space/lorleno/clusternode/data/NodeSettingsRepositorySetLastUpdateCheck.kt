/*
 * Records the last update check time in preferences as a Long, unchanged.
 */
package space.lorleno.clusternode.data

import androidx.datastore.preferences.core.MutablePreferences
import space.lorleno.clusternode.data.NodeSettingsRepository.Keys.LAST_UPDATE_CHECK

internal fun MutablePreferences.setLastUpdateCheck(value: Long) {
    this[LAST_UPDATE_CHECK] = value
}
