/*
 * Builds a preferences edit that stores the inverse of the flag as paused, and when the flag is
 * true also overwrites the run-condition keys.
 */
package space.lorleno.clusternode.data

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Example: pretEdit(false) sets paused to true and leaves every other key untouched.
 */
internal fun pretEdit(value: Boolean): suspend (MutablePreferences) -> Unit = { preferences ->
    preferences[NodeSettingsRepository.Keys.PAUSED] = !value
    // Becoming ready also applies a conservative set of run conditions.
    if (value) {
        preferences[NodeSettingsRepository.Keys.REQUIRE_CHARGING] = true
        preferences[NodeSettingsRepository.Keys.ALLOW_MOBILE] = false
        preferences[NodeSettingsRepository.Keys.ALLOW_SCREEN_ON] = false
        preferences[NodeSettingsRepository.Keys.MIN_BATTERY] = NodeSettings.DEFAULT_MIN_BATTERY
        preferences[NodeSettingsRepository.Keys.MAX_BATTERY_TEMP] = NodeSettings.DEFAULT_MAX_BATTERY_TEMP_C
    }
}
