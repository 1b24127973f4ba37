/*
 * Stores the NATS token with leading and trailing whitespace trimmed, and inner characters
 * unchanged.
 */
package space.lorleno.clusternode.data

import androidx.datastore.preferences.core.MutablePreferences
import space.lorleno.clusternode.data.NodeSettingsRepository.Keys.NATS_TOKEN

internal fun MutablePreferences.setNatsToken(value: String) {
    this[NATS_TOKEN] = value.trim()
}
