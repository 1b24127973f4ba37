package space.lorleno.clusternode.data

import androidx.datastore.preferences.core.MutablePreferences
import space.lorleno.clusternode.data.NodeSettingsRepository.Keys

/** Autorise ou non le travail sur données mobiles. */
internal suspend fun setAllowMobileDataEdit(p: MutablePreferences, v: Boolean) {
    // Overwrites the previous choice; this never removes the key.
    p[Keys.ALLOW_MOBILE] = v
}
