package space.lorleno.clusternode.update

import android.app.Application

import kotlinx.coroutines.CoroutineScope

import space.lorleno.clusternode.data.NodeSettingsRepository

/**
 * Factory returns the sideload implementation typed as UpdateFeature, so callers see only the
 * interface.
 */
fun createUpdateFeature(
    application: Application,
    settingsRepo: NodeSettingsRepository,
    transferScope: CoroutineScope,
): UpdateFeature = SideloadUpdateFeature(application, settingsRepo, transferScope)
