/*
 * Builds a preferences edit that saves the selected model string, or deletes the key entirely when
 * given null.
 */
package space.lorleno.clusternode.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun selectedModelEdit(value: String?): suspend (MutablePreferences) -> Unit = { preferences ->
    if (value == null) {
        preferences.remove(NodeSettingsRepository.Keys.SELECTED_MODEL)
    } else {
        preferences[NodeSettingsRepository.Keys.SELECTED_MODEL] = value
    }
}
