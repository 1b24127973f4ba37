/*
 * Stores the device profile preference, or clears it.
 */
package space.lorleno.clusternode.data

import androidx.datastore.preferences.core.MutablePreferences
import space.lorleno.clusternode.data.NodeSettingsRepository.Keys.DEVICE_PROFILE

internal fun MutablePreferences.setDeviceProfile(value: String?) {
    // A null value removes the key instead of storing anything, so a later read finds no profile.
    if (value == null) remove(DEVICE_PROFILE) else this[DEVICE_PROFILE] = value
}
