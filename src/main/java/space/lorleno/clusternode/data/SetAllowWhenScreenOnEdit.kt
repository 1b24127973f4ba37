/*
 * Stores whether work is allowed while the screen is on, replacing any earlier value.
 */
package space.lorleno.clusternode.data

import androidx.datastore.preferences.core.MutablePreferences
import space.lorleno.clusternode.data.NodeSettingsRepository.Keys

internal suspend fun setAllowWhenScreenOnEdit(p: MutablePreferences, v: Boolean) {
    p[Keys.ALLOW_SCREEN_ON] = v
}
