package space.lorleno.clusternode.data

import androidx.datastore.preferences.core.MutablePreferences
import space.lorleno.clusternode.data.NodeSettingsRepository.Keys

/** Stocke la calibration, ou l'efface si `null`. */
internal suspend fun setCalibrationEdit(p: MutablePreferences, v: String?) {
    // Null removes the key rather than storing a placeholder value.
    if (v == null) p.remove(Keys.CALIBRATION) else p[Keys.CALIBRATION] = v
}
