package space.lorleno.clusternode.data

import androidx.datastore.preferences.core.MutablePreferences
import space.lorleno.clusternode.data.NodeSettingsRepository.Keys

/**
 * Comptabilise une contribution : un travail de plus, ses jetons et sa durée ;
 * fixe la date de début des contributions si elle n'est pas encore posée.
 */
internal suspend fun addContributionEdit(
    p: MutablePreferences, tokens: Int, workMs: Long
) {
    p[Keys.CONTRIB_JOBS] = (p[Keys.CONTRIB_JOBS] ?: 0) + 1
    p[Keys.CONTRIB_TOKENS] = (p[Keys.CONTRIB_TOKENS] ?: 0L) + tokens
    p[Keys.CONTRIB_WORK_MS] = (p[Keys.CONTRIB_WORK_MS] ?: 0L) + workMs
    // A missing or zero start date counts as unset, so only the first contribution stamps it.
    if ((p[Keys.CONTRIB_SINCE] ?: 0L) == 0L) {
        p[Keys.CONTRIB_SINCE] = System.currentTimeMillis()
    }
}
