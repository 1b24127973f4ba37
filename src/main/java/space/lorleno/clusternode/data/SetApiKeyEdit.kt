/*
 * Stores the API key with leading and trailing whitespace trimmed away.
 */
package space.lorleno.clusternode.data

import androidx.datastore.preferences.core.MutablePreferences
import space.lorleno.clusternode.data.NodeSettingsRepository.Keys

internal suspend fun setApiKeyEdit(p: MutablePreferences, v: String) { p[Keys.API_KEY] = v.trim() }
