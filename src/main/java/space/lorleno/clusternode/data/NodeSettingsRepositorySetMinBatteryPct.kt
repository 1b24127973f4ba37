/*
 * Stores the minimum battery percentage.
 */
package space.lorleno.clusternode.data

import androidx.datastore.preferences.core.MutablePreferences
import space.lorleno.clusternode.data.NodeSettingsRepository.Keys.MIN_BATTERY

internal fun MutablePreferences.setMinBatteryPct(value: Int) {
    // Values are clamped to 0..100, so -5 is saved as 0 and 120 as 100.
    this[MIN_BATTERY] = value.coerceIn(0, 100)
}
