/*
 * Stores the node name exactly as given, with no trimming or validation.
 */
package space.lorleno.clusternode.data

import androidx.datastore.preferences.core.MutablePreferences
import space.lorleno.clusternode.data.NodeSettingsRepository.Keys.NODE_NAME

internal fun MutablePreferences.setNodeName(value: String) {
    this[NODE_NAME] = value
}
