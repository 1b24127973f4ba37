/*
 * Stores the coordinator URL in preferences in a normalized form.
 */
package space.lorleno.clusternode.data

import androidx.datastore.preferences.core.MutablePreferences
import space.lorleno.clusternode.data.NodeSettingsRepository.Keys.COORDINATOR_URL

internal fun MutablePreferences.setCoordinatorUrl(value: String) {
    // Whitespace is trimmed first, so " a/b// " becomes "a/b" and then all trailing slashes go.
    this[COORDINATOR_URL] = value.trim().trimEnd('/')
}
