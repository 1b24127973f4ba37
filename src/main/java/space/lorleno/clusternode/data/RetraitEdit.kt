/*
 * Builds a preferences edit that stores the Retrait's wire value, or removes the key when given
 * null.
 */
package space.lorleno.clusternode.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun retraitEdit(value: Retrait?): suspend (MutablePreferences) -> Unit = { preferences ->
    if (value == null) {
        preferences.remove(NodeSettingsRepository.Keys.RETRAIT)
    } else {
        preferences[NodeSettingsRepository.Keys.RETRAIT] = value.wire
    }
}
