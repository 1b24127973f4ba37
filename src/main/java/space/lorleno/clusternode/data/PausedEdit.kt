/*
 * Builds a preferences edit writing the given value to the paused key.
 */
package space.lorleno.clusternode.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun pausedEdit(value: Boolean): suspend (MutablePreferences) -> Unit = { preferences ->
    preferences[NodeSettingsRepository.Keys.PAUSED] = value
}
