/*
 * Stores the GPU layer count in preferences exactly as given, with no range check.
 */
package space.lorleno.clusternode.data

import androidx.datastore.preferences.core.MutablePreferences
import space.lorleno.clusternode.data.NodeSettingsRepository.Keys.GPU_LAYERS

internal fun MutablePreferences.setGpuLayers(value: Int) {
    this[GPU_LAYERS] = value
}
