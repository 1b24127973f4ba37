/*
 * Holds one feed state per data set in private mutable flows and exposes read-only views of them.
 * refresh reads the settings once and passes the same snapshot to both feeds, public first. For
 * each feed it sets Loading and then stores whatever the api call returns.
 */
package space.lorleno.clusternode.data

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first

/**
 * Exposes the public and personal feeds as [StateFlow]s, filled through [ClusterApi].
 */
class ClusterRepository(
    private val settingsRepo: NodeSettingsRepository,
    private val api: ClusterApi = ClusterApi(),
) {
    private val _publicStats = MutableStateFlow<ClusterFeed<PublicStats>>(ClusterFeed.Idle)
    val publicStats: StateFlow<ClusterFeed<PublicStats>> = _publicStats.asStateFlow()

    private val _personal = MutableStateFlow<ClusterFeed<PersonalView>>(ClusterFeed.Idle)
    val personal: StateFlow<ClusterFeed<PersonalView>> = _personal.asStateFlow()

    /** Refresh both feeds, one after the other. */
    suspend fun refresh() {
        // first() takes only the current settings value, so a settings change during refresh isn't
        // seen until the next call.
        val settings = settingsRepo.settings.first()
        refreshPublic(settings)
        refreshPersonal(settings)
    }

    private suspend fun refreshPublic(settings: NodeSettings) {
        // Loading is published before the suspending call, so collectors see a fetch in flight
        // until the api result replaces it.
        _publicStats.value = ClusterFeed.Loading
        _publicStats.value = api.publicStats(settings.coordinatorUrl)
    }

    private suspend fun refreshPersonal(settings: NodeSettings) {
        _personal.value = ClusterFeed.Loading
        // The personal fetch starts only after the public one has returned.
        _personal.value = api.personal(settings.coordinatorUrl, settings.apiKey, settings.ownerId)
    }
}
