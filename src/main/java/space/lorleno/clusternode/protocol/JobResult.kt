/*
 * Holds the outcome of one job on one node, tagged with a protocol number that defaults to 1:
 * content with its usage, timings and finish reason, or an error text, as the ok flag indicates.
 */
package space.lorleno.clusternode.protocol

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * The opt-in is needed because EncodeDefault is an experimental kotlinx.serialization API; the
 * other defaulted fields, protocol included, are written or skipped according to the format's
 * encodeDefaults setting.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class JobResult(
    val protocol: Int = 1,
    val jobId: String,
    val nodeId: String,
    val ok: Boolean,
    val content: String? = null,
    val usage: Usage? = null,
    val timings: Timings? = null,
    val finishReason: String? = null,
    val error: String? = null,
    /** Result language; omitted from the output when null. */
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val language: String? = null,
    /** Audio duration in milliseconds; omitted from the output when null. */
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val audioMs: Long? = null,
)
