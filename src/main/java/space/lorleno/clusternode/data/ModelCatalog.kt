package space.lorleno.clusternode.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/** Catalogue des modèles : les LLMs dans [models], les modèles de transcription
 *  dans la liste séparée [transcriptionModels]. */
@Serializable
data class ModelCatalog(
    val catalogVersion: Int = 1,
    val models: List<CatalogModel> = emptyList(),
    val transcriptionModels: List<CatalogModel> = emptyList(),
    /** Rempli par [separe] : les modèles de transcription, comme les LLMs
     *  dans [models]. Purement local — jamais sérialisé. */
    @Transient val transcribers: List<CatalogModel> = emptyList(),
) {
    /** Sépare les LLMs des modèles de transcription, dédoublonnés par id. */
    fun separe(): ModelCatalog {
        // Transcription models are dropped here, so after this call they appear only in
        // transcribers, never in models.
        val llms = models.filterNot { it.isTranscription }
        // La liste séparée fait foi ; ce qui s'y est glissé comme LLM la rejoint.
        val transcribers = (
            transcriptionModels.map { it.copy(kind = "transcription") } +
                models.filter { it.isTranscription }
        ).distinctBy { it.id }
        // distinctBy keeps the first entry per id, so the separate list wins over same-id entries
        // from models. transcribers is transient, so call separe again after decoding.
        return copy(models = llms, transcribers = transcribers)
    }
}
