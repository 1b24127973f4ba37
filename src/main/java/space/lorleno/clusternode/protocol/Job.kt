package space.lorleno.clusternode.protocol

import kotlinx.serialization.Serializable

/**
 * An inference job.
 */
@Serializable
data class Job(
    val jobId: String,
    val kind: String = "chat",
    val model: String,
    val messages: List<ChatMessage> = emptyList(),
    val audio: AudioRef? = null,
    val params: JobParams = JobParams(),
    val stream: Boolean = true,
    val deadlineMs: Long = 120_000,
) {
    /**
     * Exact, case-sensitive match; the default kind "chat" and any other value, including
     * differently cased spellings, count as not transcription.
     */
    val isTranscription: Boolean get() = kind == "transcription"

    /** The images of the multimodal messages, in the order they appear. */
    val imageParts: List<ContentPart> get() = messages.flatMap { it.imageParts }
}
