/*
 * Serializable permission flags; none has a default, so decoding input that lacks any of the four
 * fails.
 */
package space.lorleno.clusternode.protocol

import kotlinx.serialization.Serializable

@Serializable
data class StatePermissions(
  val notifications: Boolean,
  val installPackages: Boolean,
  val ignoringBatteryOptimizations: Boolean,
  val bootCompleted: Boolean,
)
