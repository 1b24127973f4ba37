/*
 * Stores the maximum battery temperature setting.
 */
package space.lorleno.clusternode.data

import androidx.datastore.preferences.core.MutablePreferences
import space.lorleno.clusternode.data.NodeSettingsRepository.Keys.MAX_BATTERY_TEMP

internal fun MutablePreferences.setMaxBatteryTempC(value: Int) {
    // Values are clamped to 30..50, so 25 is saved as 30 and 60 as 50.
    this[MAX_BATTERY_TEMP] = value.coerceIn(30, 50)
}
