/*
 * Checks ModelStore downloads against ModelServer, using 300,000 seeded random bytes and their
 * SHA-256 from Coordinator.sha256. A good download must be byte-exact, listed with its size
 * verified, and deletable. A download cut midway must resume with a Range header. A wrong hash
 * must leave neither the final file nor its .part file, and a 404 must fail on the first request.
 */
package space.lorleno.clusternode.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.coordinator.Coordinator

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ModelStoreTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val server = ModelServer()
    /**
     * Seed 7 gives the same bytes on every run. Halving 300,000 gives the resume offset of 150,000
     * that the second test expects.
     */
    private val bytes = Random(7).nextBytes(300_000)
    private val sha = Coordinator.sha256(bytes)

    /**
     * Stops the server after each test, so its port and thread do not outlive the test.
     */
    @After fun stop() = server.close()

    @Test
    fun aDownloadIsVerifiedKeptListedThenDeleted() = runBlocking {
        server.files["/m.gguf"] = bytes
        val store = ModelStore(context)
        val model = store.downloadModel("petit", server.url("/m.gguf"), bytes.size.toLong(), sha).getOrThrow()
        assertArrayEquals(bytes, model.file.readBytes())
        assertEquals(listOf("petit"), store.models.value.map { it.id })
        assertTrue(store.models.value.single().sizeVerified)
        assertTrue(store.delete("petit"))
        assertTrue(store.models.value.isEmpty())
    }

    @Test
    fun anInterruptedDownloadResumesWithRange() = runBlocking {
        server.files["/m.gguf"] = bytes
        server.cutOnce += "/m.gguf"
        val store = ModelStore(context)
        store.downloadModel("coupe", server.url("/m.gguf"), bytes.size.toLong(), sha).getOrThrow()
        // The first request has no Range. The last asks from 150,000, because ModelServer's cut
        // wrote (300000 - 0) / 2 bytes before failing.
        assertEquals(null, server.ranges.first())
        assertEquals("bytes=${bytes.size / 2}-", server.ranges.last())
        assertArrayEquals(bytes, File(store.modelsDir, "coupe.gguf").readBytes())
    }

    @Test
    fun aWrongSha256IsRefusedAndNothingIsKept() = runBlocking {
        server.files["/m.gguf"] = bytes
        val store = ModelStore(context)
        val result = store.downloadModel("faux", server.url("/m.gguf"), bytes.size.toLong(), "0".repeat(64))
        assertTrue(result.isFailure)
        assertFalse(File(store.modelsDir, "faux.gguf").exists())
        // A hash mismatch must remove the partial download as well as the final name.
        assertFalse(File(store.modelsDir, "faux.gguf.part").exists())
        assertTrue(store.models.value.isEmpty())
    }

    @Test
    fun aMissingFileFailsAtOnceWithoutRetrying() = runBlocking {
        val store = ModelStore(context)
        // Called without a size or hash, so it goes through the defaults of downloadModel.
        assertTrue(store.downloadModel("absent", server.url("/absent.gguf")).isFailure)
        // A single recorded request shows that the 404 was not retried.
        assertEquals(1, server.ranges.size)
    }
}
