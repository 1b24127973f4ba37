package space.lorleno.clusternode.protocol

import kotlinx.serialization.Serializable

/**
 * Un message de conversation.
 *
 * - `parts == null` : message TEXTE pur ; `content` porte tout le texte.
 * - `parts != null` : message MULTIMODAL (image(s) + texte).
 *   `content` reste le texte CONCATENE de toutes les parts.
 *
 * Serialisation : geree par [ChatMessageSerializer].
 */
@Serializable(with = ChatMessageSerializer::class)
data class ChatMessage(
    val role: String,
    val content: String,
    val parts: List<ContentPart>? = null,
) {
    /** Les parts image d'un message (vide si message texte pur). */
    val imageParts: List<ContentPart>
        get() = parts.orEmpty().filter { it.isImage }

    /**
     * Parts with null text are skipped, so text "a", an image, then text "b" give content "a\nb".
     * An empty list still gives non-null parts and content "", so the message counts as
     * multimodal.
     */
    companion object {
        /**
         * Construit un message multimodal : `content` = texte concatene des parts,
         * `parts` = toutes les parts (ordre conserve).
         */
        fun withParts(role: String, parts: List<ContentPart>): ChatMessage =
            ChatMessage(
                role = role,
                content = parts.mapNotNull { it.text }.joinToString("\n"),
                parts = parts,
            )
    }
}
