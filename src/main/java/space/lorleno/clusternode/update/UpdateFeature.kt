package space.lorleno.clusternode.update

import androidx.compose.runtime.Composable

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

/**
 * Common interface for update mechanisms.
 */
interface UpdateFeature {
    /** Whether an update is available (drives badge dot on Settings icon). */
    val badge: StateFlow<Boolean>

    /** Render the update section inside the Settings screen. */
    @Composable
    fun SettingsSection()

    /** Fire a background check in the given scope. */
    fun checkInBackground(scope: CoroutineScope)

    /** Called when the app returns to the foreground; does nothing by default. */
    fun onResume() {}
}
