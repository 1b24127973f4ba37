/*
 * Saves the log shipping on/off flag into preferences under its Boolean key.
 */
package space.lorleno.clusternode.data

import androidx.datastore.preferences.core.MutablePreferences
import space.lorleno.clusternode.data.NodeSettingsRepository.Keys.LOG_SHIPPING

internal fun MutablePreferences.setLogShipping(value: Boolean) {
    this[LOG_SHIPPING] = value
}
