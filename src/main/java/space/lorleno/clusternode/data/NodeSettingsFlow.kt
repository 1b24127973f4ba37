/*
 * Builds a complete NodeSettings from each Preferences snapshot of source, filling in a default
 * for every key that is missing. The repository supplies two helpers: its context, for the
 * device-name suggestion, and decouper, which converts the raw MODELES_ECARTES value into
 * modelesEcartes. The flow is cold, so each collector subscribes to source separately and receives
 * one NodeSettings per snapshot.
 */
package space.lorleno.clusternode.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Projette les Preferences en flow de [NodeSettings]. */
class NodeSettingsFlow(
    private val source: Flow<Preferences>,
    private val repository: NodeSettingsRepository,
) : Flow<NodeSettings> {
    /**
     * Defaults when keys are absent: nodeId, natsToken, ownerId, apiKey, meilleurModelNom and
     * meilleurModelUrl become empty strings. natsUrl and coordinatorUrl fall back to fixed
     * endpoints. minBatteryPct, maxBatteryTempC and contextSize use NodeSettings constants, and
     * gpuLayers and meilleurModelOctets are 0. requireCharging, temoin and logShipping default to
     * true, while allowMobileData, allowWhenScreenOn and paused default to false, so an empty
     * store gives a node that requires charging and is not paused. decouper and Retrait.of both
     * receive the raw value even when it is null.
     */
    override suspend fun collect(collector: FlowCollector<NodeSettings>) {
        // nodeName's fallback, DeviceNaming.suggest, runs on every emission while NODE_NAME is
        // unset. selectedModelId and meilleurModelId stay null when absent. If ONBOARDING_DONE is
        // missing, a non-blank NATS token counts as onboarding done: with token "abc" it is true,
        // and with "" or "  " it is false.
        source.collect { p ->
            collector.emit(
                NodeSettings(
                    nodeId = p[NodeSettingsRepository.Keys.NODE_ID].orEmpty(),
                    nodeName = p[NodeSettingsRepository.Keys.NODE_NAME]
                        ?: DeviceNaming.suggest(repository.context),
                    natsUrl = p[NodeSettingsRepository.Keys.NATS_URL] ?: "wss://nats.cluster.example:443",
                    natsToken = p[NodeSettingsRepository.Keys.NATS_TOKEN].orEmpty(),
                    ownerId = p[NodeSettingsRepository.Keys.OWNER_ID].orEmpty(),
                    coordinatorUrl = p[NodeSettingsRepository.Keys.COORDINATOR_URL]
                        ?: "https://api.cluster.example",
                    apiKey = p[NodeSettingsRepository.Keys.API_KEY].orEmpty(),
                    minBatteryPct = p[NodeSettingsRepository.Keys.MIN_BATTERY] ?: NodeSettings.DEFAULT_MIN_BATTERY,
                    allowMobileData = p[NodeSettingsRepository.Keys.ALLOW_MOBILE] ?: false,
                    allowWhenScreenOn = p[NodeSettingsRepository.Keys.ALLOW_SCREEN_ON] ?: false,
                    requireCharging = p[NodeSettingsRepository.Keys.REQUIRE_CHARGING] ?: true,
                    maxBatteryTempC = p[NodeSettingsRepository.Keys.MAX_BATTERY_TEMP] ?: NodeSettings.DEFAULT_MAX_BATTERY_TEMP_C,
                    paused = p[NodeSettingsRepository.Keys.PAUSED] ?: false,
                    temoin = p[NodeSettingsRepository.Keys.TEMOIN] ?: true,
                    selectedModelId = p[NodeSettingsRepository.Keys.SELECTED_MODEL],
                    meilleurModelId = p[NodeSettingsRepository.Keys.MEILLEUR_MODEL],
                    meilleurModelNom = p[NodeSettingsRepository.Keys.MEILLEUR_MODEL_NOM].orEmpty(),
                    meilleurModelUrl = p[NodeSettingsRepository.Keys.MEILLEUR_MODEL_URL].orEmpty(),
                    meilleurModelOctets = p[NodeSettingsRepository.Keys.MEILLEUR_MODEL_OCTETS] ?: 0L,
                    modelesEcartes = repository.decouper(p[NodeSettingsRepository.Keys.MODELES_ECARTES]),
                    contextSize = p[NodeSettingsRepository.Keys.CONTEXT_SIZE] ?: NodeSettings.DEFAULT_CONTEXT_SIZE,
                    gpuLayers = p[NodeSettingsRepository.Keys.GPU_LAYERS] ?: 0,
                    logShipping = p[NodeSettingsRepository.Keys.LOG_SHIPPING] ?: true,
                    onboardingDone = p[NodeSettingsRepository.Keys.ONBOARDING_DONE]
                        // À défaut, considéré comme fait si un token NATS non vide est présent.
                        ?: !p[NodeSettingsRepository.Keys.NATS_TOKEN].isNullOrBlank(),
                    retrait = Retrait.of(p[NodeSettingsRepository.Keys.RETRAIT]),
                ),
            )
        }
    }
}
