/*
 * Writes or clears the four preference keys that together describe one best-model record.
 */
package space.lorleno.clusternode.data

import androidx.datastore.preferences.core.MutablePreferences
import space.lorleno.clusternode.data.NodeSettingsRepository.Keys.MEILLEUR_MODEL
import space.lorleno.clusternode.data.NodeSettingsRepository.Keys.MEILLEUR_MODEL_NOM
import space.lorleno.clusternode.data.NodeSettingsRepository.Keys.MEILLEUR_MODEL_OCTETS
import space.lorleno.clusternode.data.NodeSettingsRepository.Keys.MEILLEUR_MODEL_URL

/**
 * Fixe (ou efface) le meilleur modèle :
 * les 4 valeurs vont ensemble (un modèle = identité + nom + URL + taille).
 */
internal fun MutablePreferences.setModeleMeilleur(
    modelId: String?,
    nom: String,
    url: String,
    octets: Long,
) {
    // A null id clears all four keys and ignores nom, url and octets, so a partial record is never
    // left behind.
    if (modelId == null) {
        remove(MEILLEUR_MODEL)
        remove(MEILLEUR_MODEL_NOM)
        remove(MEILLEUR_MODEL_URL)
        remove(MEILLEUR_MODEL_OCTETS)
    } else {
        // Otherwise every key is written, which replaces any earlier record in full.
        this[MEILLEUR_MODEL] = modelId
        this[MEILLEUR_MODEL_NOM] = nom
        this[MEILLEUR_MODEL_URL] = url
        this[MEILLEUR_MODEL_OCTETS] = octets
    }
}
