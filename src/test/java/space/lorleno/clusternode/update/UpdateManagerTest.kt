/*
 * Checks that UpdateManager rejects a downloaded APK whose SHA-256 does not match the release. The
 * status must end as Failed with the hash message, the file under updates must be gone and nothing
 * may be ready to install. A ModelServer serves random bytes, and the announced hash is the true
 * one reversed, so it keeps the length and hex alphabet but cannot match.
 */
package space.lorleno.clusternode.update

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import kotlin.random.Random
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import space.lorleno.clusternode.data.ModelServer
import space.lorleno.clusternode.data.NodeSettingsRepository
import stubs.coordinator.Coordinator

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UpdateManagerTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val server = ModelServer()
    /**
     * Seed 3 makes the 700,000 bytes the same on every run.
     */
    private val apk = Random(3).nextBytes(700_000)
    private val sha = Coordinator.sha256(apk)

    /**
     * Closes the server after each test so that its port is released.
     */
    @After fun stop() = server.close()

    @Test
    fun aWrongHashIsRefusedAndTheFileDeleted() = runBlocking {
        server.files["/app.apk"] = apk
        val release = AppRelease(versionCode = 41, versionName = "1.19.0", apkUrl = server.url("/app.apk"),
            sizeBytes = apk.size.toLong(), sha256 = sha.reversed())
        val manager = UpdateManager(app, NodeSettingsRepository(app))
        // coroutineScope returns only once every child launched in this scope has finished, so any
        // download started there is over before the status is read.
        coroutineScope { manager.downloadAndPrepare(this, release) }
        val failed = manager.status.value as UpdateStatus.Failed
        assertTrue(failed.message.startsWith("Empreinte SHA-256 incorrecte"))
        // The file name follows the version code: release 41 would be saved as
        // updates/cluster-node-41.apk.
        assertFalse(app.filesDir.resolve("updates/cluster-node-41.apk").exists())
        assertTrue(manager.installReadyUpdate().isFailure)
    }
}
