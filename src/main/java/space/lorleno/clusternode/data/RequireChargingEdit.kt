/*
 * Builds a preferences edit that writes the given value to the require-charging key.
 */
package space.lorleno.clusternode.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun requireChargingEdit(value: Boolean): suspend (MutablePreferences) -> Unit = { preferences ->
    preferences[NodeSettingsRepository.Keys.REQUIRE_CHARGING] = value
}
