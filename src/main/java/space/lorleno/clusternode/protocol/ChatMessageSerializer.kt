package space.lorleno.clusternode.protocol

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Hand-written JSON serializer for [ChatMessage].
 *
 * A plain message is written as `{role, content: "..."}`. A message with [ChatMessage.parts] is
 * written as `{role, content: [...]}`, with each part encoded as a [ContentPart]. On reading, a
 * missing `role` falls back to `"user"`, an array `content` becomes a part-bearing message, and any
 * other or missing `content` becomes an empty string.
 */
object ChatMessageSerializer : KSerializer<ChatMessage> {

    override val descriptor = buildClassSerialDescriptor("ChatMessage")

    override fun serialize(encoder: Encoder, value: ChatMessage) {
        // The cast throws for any non-JSON format, so this serializer works only with kotlinx
        // Json.
        val jsonEncoder = encoder as JsonEncoder
        val obj = buildJsonObject {
            put("role", JsonPrimitive(value.role))
            // A non-null but empty parts list still writes an empty array, which reads back as a
            // part-bearing message rather than plain text.
            if (value.parts == null) {
                put("content", JsonPrimitive(value.content))
            } else {
                put(
                    "content",
                    JsonArray(value.parts.map { jsonEncoder.json.encodeToJsonElement(ContentPart.serializer(), it) }),
                )
            }
        }
        jsonEncoder.encodeJsonElement(obj)
    }

    override fun deserialize(decoder: Decoder): ChatMessage {
        val jsonDecoder = decoder as JsonDecoder
        val obj = jsonDecoder.decodeJsonElement().jsonObject
        // A JSON null role also falls back to "user"; an object or array role throws instead.
        val role = obj["role"]?.jsonPrimitive?.contentOrNull ?: "user"
        // JsonNull is a JsonPrimitive, so a null content reads back as an empty string here.
        return when (val content = obj["content"]) {
            is JsonArray -> ChatMessage.withParts(
                role,
                content.map { jsonDecoder.json.decodeFromJsonElement(ContentPart.serializer(), it) },
            )
            is JsonPrimitive -> ChatMessage(role, content.contentOrNull ?: "")
            else -> ChatMessage(role, "")
        }
    }
}
