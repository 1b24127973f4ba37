package space.lorleno.clusternode.data

import androidx.datastore.preferences.core.MutablePreferences
import space.lorleno.clusternode.data.NodeSettingsRepository.Keys

/** Remplace l'identifiant actuel du nœud par [fresh]. */
internal suspend fun resetNodeIdEdit(p: MutablePreferences, fresh: String) {
    // Stored as given, with no blank check, unlike ensureNodeIdEdit.
    p[Keys.NODE_ID] = fresh
}
