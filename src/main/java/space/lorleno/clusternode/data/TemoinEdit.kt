/*
 * Builds a preferences edit writing the given flag to the TEMOIN key.
 */
package space.lorleno.clusternode.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun temoinEdit(value: Boolean): suspend (MutablePreferences) -> Unit = { preferences ->
    preferences[NodeSettingsRepository.Keys.TEMOIN] = value
}
