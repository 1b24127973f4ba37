package space.lorleno.clusternode.protocol

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * One segment of a multi-part chat message.
 *
 * A message keeps `content` either as a plain string or as a json array of these parts
 * (`{role, content: [...]}`). `type = "text"` carries [text]; `type = "image"` references media
 * via [mediaId] (plus [mime] / [bytes] metadata). Optional fields are omitted when null.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class ContentPart(
    val type: String,   // "text" | "image"
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val text: String? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val mediaId: String? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val mime: String? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val bytes: Long? = null,
) {
    /**
     * The match is exact and case-sensitive: any other type, including unknown ones or "Image",
     * counts as not an image.
     */
    val isImage: Boolean
        get() = type == TYPE_IMAGE

    companion object {
        const val TYPE_TEXT = "text"
        const val TYPE_IMAGE = "image"
    }
}
