package space.lorleno.clusternode.data

import androidx.datastore.preferences.core.MutablePreferences
import space.lorleno.clusternode.data.NodeSettingsRepository.Keys

/** Efface la liste des modèles écartés. */
internal suspend fun reprendreTousLesModelesEdit(p: MutablePreferences) {
    // Removes the key itself, so it reads as absent afterwards.
    p.remove(Keys.MODELES_ECARTES)
}
