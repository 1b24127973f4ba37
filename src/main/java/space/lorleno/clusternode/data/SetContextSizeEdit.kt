/*
 * Stores the context size clamped to 512–32768, so 100 becomes 512 and 40000 becomes 32768.
 */
package space.lorleno.clusternode.data

import androidx.datastore.preferences.core.MutablePreferences
import space.lorleno.clusternode.data.NodeSettingsRepository.Keys

internal suspend fun setContextSizeEdit(p: MutablePreferences, v: Int) { p[Keys.CONTEXT_SIZE] = v.coerceIn(512, 32768) }
