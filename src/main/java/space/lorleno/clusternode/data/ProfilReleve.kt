/*
 * Serializable record of one measured profile: bandwidth, two memory figures and tenue.
 */
package space.lorleno.clusternode.data

import kotlinx.serialization.Serializable

/**
 * With every field defaulting to zero, kotlinx.serialization accepts input that lacks any key.
 */
@Serializable
data class ProfilReleve(
    /** Bande passante en Go/s. */
    val bandeGoS: Double = 0.0,
    val memoireVifMo: Long = 0,
    val memoireTotaleMo: Long = 0,
    val tenue: Double = 0.0
)
