package space.lorleno.clusternode.data

import androidx.datastore.preferences.core.MutablePreferences
import space.lorleno.clusternode.data.NodeSettingsRepository.Keys
import java.util.UUID

/**
 * Identité **stable** du nœud. Générée **une seule fois** si absente ou vide,
 * puis conservée telle quelle.
 */
internal suspend fun ensureNodeIdEdit(p: MutablePreferences): String {
    val existant = p[Keys.NODE_ID]
    // A blank stored id, e.g. whitespace only, counts as absent and gets replaced.
    if (!existant.isNullOrBlank()) return existant
    val id = UUID.randomUUID().toString()
    p[Keys.NODE_ID] = id
    return id
}
