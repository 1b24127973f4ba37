package space.lorleno.clusternode.data

import android.content.Context
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Le volet "fichiers sidecar" du stockage de modèles : tout ce qui accompagne le modèle de
 * chat. Le mmproj (modèle vision) d'un modèle vit dans `filesDir/mmproj/`, et les
 * transcribers (`whisper`) vivent dans `filesDir/whisper/`.
 *
 * Tout passe par [ModelStore.downloadFile].
 *
 * Le catalogue est la source de vérité quand il fournit ces fichiers (`mmproj`,
 * `transcribers`). Les tables ci-dessous ne servent qu'en repli.
 */
class MediaModelStore(context: Context, private val modelStore: ModelStore) {

    private val _inventory = MutableStateFlow(MediaInventory())
    val inventory: StateFlow<MediaInventory> = _inventory.asStateFlow()

    /**
     * Created on first access only; mkdirs makes the folder under filesDir so that later listing
     * and downloading find it.
     */
    val projectorDir: File by lazy { File(context.filesDir, "mmproj").apply { mkdirs() } }
    val transcriberDir: File by lazy { File(context.filesDir, "whisper").apply { mkdirs() } }

    /** Parcourt les deux répertoires et met à jour l'inventaire exposé à l'UI. */
    fun refresh() {
        // listFiles() returns null if the folder cannot be read, which yields an empty inventory.
        // Transcribers are sorted so that "first installed" is always the same one.
        _inventory.value = MediaInventory(
            projectors = projectorDir.listFiles().orEmpty()
                .filter { it.isFile && it.name.endsWith(".gguf") }
                .map { it.name.removeSuffix(".gguf") }
                .toSet(),
            transcribers = transcriberDir.listFiles().orEmpty()
                .filter { it.isFile && it.name.endsWith(".bin") }
                .map { it.name.removeSuffix(".bin") }
                .sorted()
        )
    }

    /** Fichier mmproj local associé au binaire d'un modèle de chat. */
    fun projectorFile(modelId: String): File = File(projectorDir, "$modelId.gguf")
    /**
     * False for a missing file and for a directory with that name.
     */
    fun hasProjector(modelId: String): Boolean = projectorFile(modelId).isFile

    /** Fichier ggml local d'un transcriber. */
    fun transcriberFile(id: String): File = File(transcriberDir, "$id.bin")

    /** Le mmproj d'un modèle selon le catalogue, avec [DEFAULT_PROJECTORS] en repli. */
    fun projectorFor(model: CatalogModel): CatalogFile? = model.mmproj
        ?: DEFAULT_PROJECTORS.entries.firstOrNull { (key, _) -> model.id.startsWith(key) }?.value

    /** Les transcribers du catalogue, ou la liste de repli si le catalogue n'en fournit pas. */
    fun transcriberCandidates(catalog: ModelCatalog?): List<CatalogModel> =
        catalog?.transcribers?.takeIf { it.isNotEmpty() } ?: DEFAULT_TRANSCRIBERS

    /**
     * Le transcriber à utiliser : le premier des préférés qui est installé, sinon le
     * premier installé. On n'ignore jamais un whisper déjà sur l'appareil parce que le
     * catalogue ne le cite pas.
     */
    fun installedTranscriber(preferred: List<CatalogModel>): String? {
        // This reads the last snapshot, so anything on disk is invisible until refresh() has run.
        val installed = _inventory.value.transcribers
        if (installed.isEmpty()) return null
        // Preferred order wins. Otherwise the alphabetically first installed file is used, even
        // one the catalog does not list.
        return preferred.firstOrNull { it.id in installed }?.id ?: installed.first()
    }

    /** Télécharge le mmproj correspondant au modèle de chat, s'il existe. */
    suspend fun downloadProjector(model: CatalogModel): Result<File> {
        // A catalog mmproj always wins. The fallback matches by prefix in table order, so
        // "qwen3.5-4b-instruct" gets the "qwen3.5-4b" entry.
        val projector = projectorFor(model)
            ?: return Result.failure(IllegalStateException("Ce modèle ne sait pas lire les images."))
        // The download id is prefixed so that it differs from the chat model's own id, model.id.
        return modelStore.downloadFile(
            downloadId = "mmproj:${model.id}",
            url = projector.url,
            target = projectorFile(model.id),
            expectedBytes = projector.sizeBytes,
            sha256 = projector.sha256
        ).also { refresh() }
    }

    /** Télécharge le transcriber d'un modèle du catalogue. */
    suspend fun downloadTranscriber(model: CatalogModel): Result<File> =
        modelStore.downloadFile(
            downloadId = model.id,
            url = model.url,
            target = transcriberFile(model.id),
            expectedBytes = model.sizeBytes,
            sha256 = model.sha256
        ).also { refresh() }

    /**
     * Returns false if nothing was deleted. The inventory is refreshed either way.
     */
    fun deleteProjector(modelId: String): Boolean =
        projectorFile(modelId).delete().also { refresh() }

    /**
     * Returns false if nothing was deleted. The inventory is refreshed either way.
     */
    fun deleteTranscriber(id: String): Boolean =
        transcriberFile(id).delete().also { refresh() }

    /**
     * These tables are used only when the catalog gives no transcribers or no mmproj for a model.
     */
    companion object {
        /** Hôte des fichiers de repli (réglable pour les essais). */
        private val FALLBACK_HOST = System.getProperty("clusternode.FALLBACK_HOST") ?: "https://huggingface.co"

        /** Transcribers de repli, quand le catalogue n'en fournit pas. */
        val DEFAULT_TRANSCRIBERS: List<CatalogModel> = listOf(
            CatalogModel(
                id = "whisper-large-v3-turbo-q5_0",
                name = "Whisper large-v3 turbo · Q5_0",
                quant = "Q5_0",
                sizeBytes = 574_041_195,
                url = "$FALLBACK_HOST/ggerganov/whisper.cpp/resolve/main/ggml-large-v3-turbo-q5_0.bin",
                sha256 = "394221709cd5ad1f40c46e6031ca61bce88931e6e088c188294c6d5a55ffa7e2",
                kind = "transcription"
            ),
            CatalogModel(
                id = "whisper-small-q5_1",
                name = "Whisper small · Q5_1",
                quant = "Q5_1",
                sizeBytes = 190_085_487,
                url = "$FALLBACK_HOST/ggerganov/whisper.cpp/resolve/main/ggml-small-q5_1.bin",
                sha256 = "ae85e4a935d7a567bd102fe55afc16bb595bdb618e11b2fc7591bc08120411bb",
                kind = "transcription"
            )
        )

        /**
         * Projecteurs mmproj connus, indexés par préfixe d'identifiant de modèle. Ne sert
         * qu'en repli, quand le catalogue ne fournit pas de mmproj pour le modèle.
         */
        val DEFAULT_PROJECTORS: Map<String, CatalogFile> = mapOf(
            "qwen3.5-2b" to CatalogFile(
                url = "$FALLBACK_HOST/unsloth/Qwen3.5-2B-GGUF/resolve/main/mmproj-F16.gguf",
                sizeBytes = 668_227_264,
                sha256 = "7035e9cb8d7c6a9681d07eef9a364783e86ea4cd73faab2eabb4f43a101830c7"
            ),
            "qwen3.5-4b" to CatalogFile(
                url = "$FALLBACK_HOST/unsloth/Qwen3.5-4B-GGUF/resolve/main/mmproj-F16.gguf",
                sizeBytes = 672_423_616,
                sha256 = "cd88edcf8d031894960bb0c9c5b9b7e1fea6ebee02b9f7ce925a00d12891f864"
            )
        )
    }
}
