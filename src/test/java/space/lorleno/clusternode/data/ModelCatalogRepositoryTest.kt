/*
 * Serves a catalog and files from a local ModelServer, points ModelCatalogRepository at it through
 * a system property, then checks the parsed models and transcribers. It downloads a transcriber
 * through MediaModelStore and checks that it shows in the inventory. A missing catalog must end in
 * a Failed state carrying the HTTP status.
 */
package space.lorleno.clusternode.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ModelCatalogRepositoryTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val server = ModelServer()

    @After fun stop() {
        server.close()
        // The property is cleared so later tests do not inherit this server's URL.
        System.clearProperty("clusternode.CATALOG_URL")
    }

    /**
     * Version 2 with an unknown field, a transcription entry placed among the models, and a
     * separate transcriptionModels list.
     */
    private fun catalog() = """
        {"catalogVersion": 2, "futur": true,
         "models": [
           {"id": "petit-q4", "name": "Petit", "quant": "Q4_K_M", "sizeBytes": 1000, "url": "${server.url("/petit.gguf")}"},
           {"id": "whisper-glisse", "name": "Glissé", "url": "${server.url("/g.bin")}", "kind": "transcription"}],
         "transcriptionModels": [
           {"id": "whisper-mini", "name": "Mini", "sizeBytes": 4, "url": "${server.url("/w.bin")}"}]}
    """.trimIndent()

    @Test
    fun theCatalogLoadsAndItsTranscriberDownloadsThroughMediaModelStore() = runBlocking {
        server.files["/catalog"] = catalog().toByteArray()
        // Four bytes, matching the sizeBytes of 4 declared for whisper-mini.
        server.files["/w.bin"] = byteArrayOf(1, 2, 3, 4)
        System.setProperty("clusternode.CATALOG_URL", server.url("/catalog"))
        val repo = ModelCatalogRepository(context)
        repo.load()
        val loaded = (repo.state.value as CatalogState.Ready).catalog
        assertEquals(listOf("petit-q4"), loaded.models.map { it.id })
        // The transcription entry moves out of models and comes after the listed transcriber.
        assertEquals(listOf("whisper-mini", "whisper-glisse"), loaded.transcribers.map { it.id })

        val media = MediaModelStore(context, ModelStore(context))
        // whisper-mini is the first candidate.
        val mini = media.transcriberCandidates(loaded).first()
        media.downloadTranscriber(mini).getOrThrow()
        assertEquals(listOf("whisper-mini"), media.inventory.value.transcribers)
        assertEquals("whisper-mini", media.installedTranscriber(media.transcriberCandidates(loaded)))
    }

    @Test
    fun anUnreachableCatalogEndsFailedWithTheReason() = runBlocking {
        // Nothing is served at /absent, so the server answers 404 and the state becomes Failed
        // with "HTTP 404".
        System.setProperty("clusternode.CATALOG_URL", server.url("/absent"))
        val repo = ModelCatalogRepository(context)
        repo.load()
        val state = repo.state.value
        assertTrue(state is CatalogState.Failed)
        assertEquals("HTTP 404", (state as CatalogState.Failed).message)
    }
}
