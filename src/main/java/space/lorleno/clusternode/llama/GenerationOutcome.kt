package space.lorleno.clusternode.llama

/**
 * Résultat d'une génération.
 *
 * [content] est la réponse texte complète ; les autres champs sont les compteurs et durées
 * de la génération.
 */
data class GenerationOutcome(
    val content: String,
    val promptTokens: Int,
    val completionTokens: Int,
    val loadMs: Long,
    val promptMs: Long,
    val genMs: Long,
    val tokensPerSec: Double,
    val finishReason: String,
)
