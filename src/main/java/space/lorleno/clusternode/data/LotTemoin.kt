/*
 * Holds a kotlinx-serializable batch of GesteTemoin entries tagged with appareil, version and
 * session strings.
 */
package space.lorleno.clusternode.data

import kotlinx.serialization.Serializable

@Serializable
internal data class LotTemoin(
    val appareil:    String,
    val version:     String,
    val session:     String,
    val gestes:      List<GesteTemoin>,
)
