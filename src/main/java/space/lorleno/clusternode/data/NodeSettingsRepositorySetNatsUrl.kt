/*
 * Stores the NATS URL trimmed of whitespace, and unlike the coordinator URL it keeps trailing
 * slashes.
 */
package space.lorleno.clusternode.data

import androidx.datastore.preferences.core.MutablePreferences
import space.lorleno.clusternode.data.NodeSettingsRepository.Keys.NATS_URL

internal fun MutablePreferences.setNatsUrl(value: String) {
    this[NATS_URL] = value.trim()
}
