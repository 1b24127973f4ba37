package space.lorleno.clusternode.chat

import android.content.Context
import android.net.Uri
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import space.lorleno.clusternode.audio.Recording
import space.lorleno.clusternode.audio.Transcription
import space.lorleno.clusternode.audio.VoiceRecorder
import space.lorleno.clusternode.audio.Wav
import space.lorleno.clusternode.data.CatalogModel
import space.lorleno.clusternode.data.CatalogState
import space.lorleno.clusternode.data.ModelCatalogRepository
import space.lorleno.clusternode.data.NodeSettingsRepository
import space.lorleno.clusternode.media.ImagePrep
import space.lorleno.clusternode.node.NodeController
import space.lorleno.clusternode.node.NodeEvent

/**
 * La partie "médias" du chat : tout ce qui introduit des octets qui ne sont
 * pas du texte — la dictée (micro -> transcription) et les images (galerie ->
 * mémoire privée de l'appli -> projecteur du modèle local).
 */
class ChatMedia(
    private val context: Context,
    private val controller: NodeController,
    private val settingsRepo: NodeSettingsRepository,
    private val catalog: ModelCatalogRepository?,
) {
    val recorder = VoiceRecorder(context)

    private val _state = MutableStateFlow(MediaUiState())
    val state: StateFlow<MediaUiState> = _state.asStateFlow()

    private val work = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var watching = false

    /** Un téléchargement en cours, s'il y en a un. */
    private var preparation: Job? = null

    /**
     * Les images jointes aux messages : des fichiers JPEG nommés par UUID
     * dans la mémoire privée de l'appli.
     */
    val imagesDir: File by lazy { File(context.filesDir, "chat-images").apply { mkdirs() } }

    /** Combine l'inventaire des médias, l'état du nœud et les réglages dans [state]. */
    fun watch() {
        // Later calls do nothing. The single collector lives as long as the work scope.
        if (watching) return
        watching = true
        controller.media.refresh()
        work.launch {
            combine(
                controller.media.inventory,
                controller.ui,
                settingsRepo.settings,
            ) { inventory, uiState, settings ->
                val modelId = uiState.loadedModel ?: settings.selectedModelId
                val candidates = controller.transcriberPreference()
                val transcriber = controller.media.installedTranscriber(candidates)
                val projector = modelId?.let { controller.media.projectorFor(catalogEntry(it)) }
                // Copying the current value keeps download, error and transcribing, which this
                // combine does not produce.
                _state.value.copy(
                    visionModel = modelId,
                    visionReady = modelId != null && modelId in inventory.projectors,
                    visionPossible = projector != null,
                    visionBytes = projector?.sizeBytes ?: 0L,
                    transcriptionModel = transcriber,
                    transcriptionReady = transcriber != null,
                    transcriptionBytes = candidates.firstOrNull()?.sizeBytes ?: 0L,
                )
            }.collect { n -> _state.update { n.copy(download = it.download, transcribing = it.transcribing, error = it.error) } }
        }
    }

    /** La fiche catalogue d'un modèle, s'il y en a une publiée ; sinon une fiche minimale. */
    private fun catalogEntry(modelId: String): CatalogModel {
        // If there is no catalog or it is not Ready yet, the fallback entry has an empty
        // quantization, and projectorFor may then return null.
        val ready = catalog?.state?.value as? CatalogState.Ready
        return ready?.catalog?.models?.firstOrNull { it.id == modelId }
            ?: CatalogModel(id = modelId, name = modelId, quant = "", url = "")
    }

    /**
     * Lance le téléchargement du projecteur du modèle chargé en tâche de fond.
     * Les deux `start…` rendent la main aussitôt : [prepareVision] et
     * [prepareTranscription], elles, restent suspend.
     */
    fun startVisionDownload() {
        // Vision and dictation share this one slot. A start call made while the other download
        // runs is silently ignored.
        if (preparation?.isActive == true) return
        preparation = work.launch { prepareVision() }
    }

    /** Même chose pour le modèle de dictée. */
    fun startTranscriptionDownload() {
        if (preparation?.isActive == true) return
        preparation = work.launch { prepareTranscription() }
    }

    /** Arrête le téléchargement en cours : annuler la coroutine coupe le flux. */
    fun cancelDownload() {
        // The cancelled job unwinds through suivi's finally, which clears the download state.
        preparation?.cancel()
        preparation = null
    }

    /** Efface le message d'erreur. */
    fun clearError() {
        _state.value = _state.value.copy(error = null)
    }

    /** Le projecteur d'images de ce modèle est-il installé ? */
    fun visionReadyFor(modelId: String): Boolean = controller.media.hasProjector(modelId)

    /**
     * S'assure que le projecteur du modèle chargé est là, en téléchargeant s'il
     * le faut. Idempotent ; échoue par un [Result] plutôt que par une exception.
     */
    suspend fun prepareVision(modelId: String? = null): Result<Unit> {
        val target = modelId
            ?: controller.ui.value.loadedModel
            ?: settingsRepo.settings.first().selectedModelId
            ?: return Result.failure(IllegalStateException("Aucun modèle installé."))

        // Returning early here makes repeated calls cheap and skips the log line.
        if (controller.media.hasProjector(target)) return Result.success(Unit)

        val entry = catalogEntry(target)
        val projector = controller.media.projectorFor(entry)
            ?: return Result.failure(IllegalStateException("Ce modèle ne sait pas lire les images."))

        controller.log(NodeEvent.Level.INFO, "Téléchargement du projecteur d’images de $target", "model")
        // The progress id must match the modelId the store reports for projector downloads.
        return suivre("Lecture des photos", projector.sizeBytes, "mmproj:$target") {
            controller.media.downloadProjector(entry)
        }.map { }
    }

    /** Idem pour le modèle de transcription ; retourne son id. */
    suspend fun prepareTranscription(): Result<String> {
        val candidates = controller.transcriberPreference()
        controller.media.installedTranscriber(candidates)?.let { return Result.success(it) }

        val entry = candidates.firstOrNull()
            ?: return Result.failure(IllegalStateException("Aucun modèle de transcription au catalogue."))

        controller.log(NodeEvent.Level.INFO, "Téléchargement du modèle de transcription ${entry.id}", "model")
        return suivre("Dictée", entry.sizeBytes, entry.id) {
            controller.media.downloadTranscriber(entry)
        }.map { entry.id }
    }

    /**
     * Suit l'avancement du téléchargement d'*un* modèle donné dans le store de
     * modèles le temps de [bloc], puis publie l'erreur éventuelle.
     */
    private suspend fun suivre(
        nom: String,
        octets: Long,
        downloadId: String,
        bloc: suspend () -> Result<File>,
    ): Result<File> {
        _state.value = _state.value.copy(
            download = TelechargementMieux(nom, 0f, 0, octets),
            error = null,
        )
        // N'écoute que le téléchargement de *ce* modèle dans le store de modèles.
        val suivi = work.launch {
            controller.modelStore.download.collect { progress ->
                if (progress?.modelId == downloadId) {
                    _state.value = _state.value.copy(
                        download = TelechargementMieux(
                            nom = nom,
                            fraction = progress.fraction,
                            octetsFaits = progress.downloadedBytes,
                            octetsTotal = progress.totalBytes.takeIf { it > 0L } ?: octets,
                        )
                    )
                }
            }
        }
        // The finally block also runs on cancellation, so a cancelled download still stops the
        // listener and clears the progress bar.
        return try {
            // On success this writes a null message, which clears any earlier error.
            bloc().also { result ->
                _state.value = _state.value.copy(error = result.exceptionOrNull()?.message)
            }
        } finally {
            suivi.cancel()
            _state.value = _state.value.copy(download = null)
        }
    }

    /** Chaque image de galerie, ré-encodée en JPEG, devient un nom de fichier. */
    suspend fun importImages(uris: List<Uri>): Result<List<String>> = withContext(Dispatchers.IO) {
        // One unreadable URI fails the whole batch. Files already written for earlier URIs stay
        // until purgeImages removes them.
        runCatching {
            uris.map { uri ->
                val jpeg = ImagePrep.jpegFromUri(context, uri)
                // Random UUID names cannot collide, and they are the names callers later pass in
                // keep.
                val name = UUID.randomUUID().toString() + ".jpg"
                File(imagesDir, name).writeBytes(jpeg)
                name
            }
        }
    }

    /**
     * Importe les images jointes une à une : celles qui se lisent deviennent des noms de fichier,
     * les autres sont rendues à part pour que l'envoi puisse être refusé avec sa raison.
     */
    suspend fun numeriser(uris: List<Uri>): Numerisees {
        val images = mutableListOf<String>()
        val échouées = mutableListOf<Uri>()
        for (uri in uris) {
            importImages(listOf(uri))
                .onSuccess { images += it }
                .onFailure { échouées += uri }
        }
        return Numerisees(images, échouées)
    }

    /** La raison affichée quand des images n'ont pas pu être lues. */
    fun libellé(échouées: List<Uri>): String =
        if (échouées.size == 1) "Cette image n’a pas pu être lue."
        else "${échouées.size} images n’ont pas pu être lues."

    /** Résultat de [numeriser]. */
    data class Numerisees(val images: List<String>, val échouées: List<Uri>)

    fun imageFile(name: String) = File(imagesDir, name)

    /** Les octets du JPEG nommé. */
    fun imageBytes(name: String): ByteArray = imageFile(name).readBytes()

    /** Supprime les images dont le nom n'est pas dans [keep]. */
    fun purgeImages(keep: Set<String>) {
        // If listFiles returns null (missing or unreadable directory), nothing is deleted. An
        // empty keep set deletes every image.
        imagesDir.listFiles()
            ?.filterNot { it.name in keep }
            ?.forEach { it.delete() }
    }

    /**
     * Transcrit une dictée puis *supprime l'enregistrement*, que la
     * transcription réussisse ou échoue.
     */
    suspend fun transcribe(recording: Recording, language: String? = null): Result<Transcription> =
        try {
            transcribeFile(recording.file, language)
        } finally {
            // The recording is deleted even if the coroutine is cancelled mid-transcription.
            recording.delete()
        }

    /** Le même travail depuis un fichier WAV déjà là, sans rien supprimer. */
    suspend fun transcribeFile(wav: File, language: String? = null): Result<Transcription> {
        // Preparing may first download the transcriber, so the first dictation can wait for that
        // download. Its failure is passed through unchanged.
        val transcriberId = prepareTranscription().getOrElse { return Result.failure(it) }
        // Any read or format error is replaced by one fixed message, and the original cause is
        // dropped.
        val samples = withContext(Dispatchers.IO) { runCatching { Wav.readMono16k(wav) } }
            .getOrElse { return Result.failure(IllegalStateException("Enregistrement illisible.")) }

        // The flag is raised only after preparation and WAV reading succeed, so a download shows
        // as download progress rather than as transcribing.
        _state.value = _state.value.copy(transcribing = true, error = null)
        try {
            val result = controller.withLocalChatPriority {
                controller.transcriber.transcribe(controller.media.transcriberFile(transcriberId), samples, language)
            }
            result.onSuccess {
                controller.log(
                    NodeEvent.Level.INFO,
                    "Transcription locale : ${it.audioMs} ms d’audio en ${it.transcribeMs} ms " +
                        "(chargement ${it.loadMs} ms, ${it.model})",
                    "chat",
                )
            }.onFailure {
                controller.log(NodeEvent.Level.WARN, "Transcription locale échouée : ${it.message}", "chat")
                _state.value = _state.value.copy(error = "La transcription n’a pas abouti.")
            }
            return result
        } finally {
            _state.value = _state.value.copy(transcribing = false)
        }
    }
}
