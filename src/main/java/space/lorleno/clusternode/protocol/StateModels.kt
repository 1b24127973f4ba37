/*
 * Serializable model state: installed is required, while loaded and downloading default to null
 * when missing from decoded input.
 */
package space.lorleno.clusternode.protocol

import kotlinx.serialization.Serializable

@Serializable
data class StateModels(
  val installed: List<StateInstalledModel>,
  val loaded: StateLoadedModel? = null,
  val downloading: StateDownloadingModel? = null,
)
