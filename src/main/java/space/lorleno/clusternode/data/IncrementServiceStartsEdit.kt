/*
 * Increments the stored service-start count and returns the new value.
 */
package space.lorleno.clusternode.data

import androidx.datastore.preferences.core.MutablePreferences
import space.lorleno.clusternode.data.NodeSettingsRepository.Keys

/** Incrémente le compteur de démarrages du service. */
internal suspend fun incrementServiceStartsEdit(p: MutablePreferences): Int {
    // An absent counter reads as 0, so the first call stores 1.
    val n = (p[Keys.SERVICE_STARTS] ?: 0) + 1
    p[Keys.SERVICE_STARTS] = n
    return n
}
