/*
 * Builds a preferences edit saving the owner id after trimming surrounding whitespace.
 */
package space.lorleno.clusternode.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun ownerIdEdit(value: String): suspend (MutablePreferences) -> Unit = { preferences ->
    preferences[NodeSettingsRepository.Keys.OWNER_ID] = value.trim()
}
