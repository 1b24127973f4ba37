/*
 * Adapts UpdateManager to the UpdateFeature interface for sideloaded builds and draws its settings
 * card in Compose. The badge comes from the manager's status flow. Install permission is kept in a
 * separate flow that only onResume refreshes. Tapping download-and-install either installs an
 * already verified APK at once, or marks an install as requested and starts the download in the
 * transfer scope; an effect watching the status then opens the system installer once the status
 * reaches Ready. If installing fails, a toast is shown, and the system unknown-sources page opens
 * if permission is still missing.
 */
package space.lorleno.clusternode.update

import android.app.Application
import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import space.lorleno.clusternode.data.NodeSettingsRepository
import space.lorleno.clusternode.ui.UpdateCard

/**
 * Factory that gives callers the sideload implementation behind the UpdateFeature interface.
 */
fun createUpdateFeature(
    application: Application,
    settingsRepo: NodeSettingsRepository,
    transferScope: CoroutineScope,
): UpdateFeature = SideloadUpdateFeature(application, settingsRepo, transferScope)

/**
 * [UpdateFeature] for sideloaded installs, backed by an [UpdateManager].
 * The badge is shown while an update is known or under way ([UpdateManager.hasUpdate]), so the
 * section it gates keeps its card, and a requested install, through the download.
 */
class SideloadUpdateFeature(
    private val application: Application,
    settingsRepo: NodeSettingsRepository,
    private val transferScope: CoroutineScope,
) : UpdateFeature {
    val manager = UpdateManager(application, settingsRepo)

    // Permission read once at construction; the system setting can change while the app is in the
    // background, so onResume reads it again.
    private val _canInstall = MutableStateFlow(manager.canInstall())

    // Each status emission is mapped by reading hasUpdate, which looks at the manager's current
    // status value. Sharing eagerly in transferScope keeps the badge live with no collector,
    // starting at false.
    override val badge: StateFlow<Boolean> =
        manager.status
            .map { manager.hasUpdate }
            .stateIn(transferScope, SharingStarted.Eagerly, false)

    override fun checkInBackground(scope: CoroutineScope) {
        manager.checkInBackground(scope)
    }

    override fun onResume() {
        _canInstall.value = manager.canInstall()
    }

    @Composable
    override fun SettingsSection() {
        val scope = rememberCoroutineScope()
        val context = LocalContext.current
        val status by manager.status.collectAsState()
        val lastCheckAt by manager.lastCheckAt.collectAsState()
        val canInstall by _canInstall.collectAsState()
        // Kept across recompositions only; set when a download is started for install, and cleared
        // before installing or on cancel, so one Ready status leads to at most one install
        // attempt.
        var installRequested by remember { mutableStateOf(false) }

        // Installs as soon as a requested download becomes ready.
        LaunchedEffect(status, installRequested) {
            if (status is UpdateStatus.Ready && installRequested) {
                // Cleared first so that a later run of this effect with the same Ready status does
                // not open the installer a second time.
                installRequested = false
                manager.installReadyUpdate().onFailure { error ->
                    Toast.makeText(context, error.message, Toast.LENGTH_LONG).show()
                    if (!manager.canInstall()) {
                        context.startActivity(manager.unknownSourcesIntent())
                    }
                }
            }
        }

        // Reads the permission again once, when the section enters composition.
        DisposableEffect(Unit) {
            onResume()
            onDispose { }
        }

        UpdateCard(
            status = status,
            lastCheck = lastCheckAt,
            installAllowed = canInstall,
            onCheck = { scope.launch { manager.check() } },
            onDownloadAndInstall = { release ->
                if (status is UpdateStatus.Ready) {
                    scope.launch {
                        manager.installReadyUpdate().onFailure { error ->
                            Toast.makeText(context, error.message, Toast.LENGTH_LONG).show()
                            if (!manager.canInstall()) {
                                context.startActivity(manager.unknownSourcesIntent())
                            }
                        }
                    }
                } else {
                    installRequested = true
                    // Uses transferScope rather than the composition scope, so the download keeps
                    // running after the settings section leaves composition.
                    manager.downloadAndPrepare(transferScope, release)
                }
            },
            onCancel = {
                installRequested = false
                manager.cancel()
            },
            onGrantPermission = {
                context.startActivity(manager.unknownSourcesIntent())
            },
        )
    }
}
