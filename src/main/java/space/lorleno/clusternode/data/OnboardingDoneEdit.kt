/*
 * Builds a preferences edit that stores the given flag under the onboarding-done key.
 */
package space.lorleno.clusternode.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun onboardingDoneEdit(value: Boolean): suspend (MutablePreferences) -> Unit = { preferences ->
    preferences[NodeSettingsRepository.Keys.ONBOARDING_DONE] = value
}
