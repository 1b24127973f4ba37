package space.lorleno.clusternode.update

import android.app.Application
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import space.lorleno.clusternode.data.ModelServer
import space.lorleno.clusternode.data.NodeSettingsRepository
import stubs.coordinator.Coordinator

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UpdateManagerTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val server = ModelServer()
    private val apk = Random(3).nextBytes(700_000)
    private val sha = Coordinator.sha256(apk)

    @After fun stop() = server.close()

    @Test
    fun aNewerVersionRaisesTheBadgeDownloadsVerifiedAndInstallsThroughTheProvider() = runBlocking {
        server.files["/app.apk"] = apk
        server.files["/latest.json"] = ("""{"versionCode":41,"versionName":"1.19.0","apkUrl":"${server.url("/app.apk")}",""" +
            """"sizeBytes":${apk.size},"sha256":"${sha.uppercase()}","notes":"Mieux."}""").toByteArray()
        System.setProperty("clusternode.MANIFEST_URL", server.url("/latest.json"))
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)

        val feature = SideloadUpdateFeature(app, NodeSettingsRepository(app), CoroutineScope(Dispatchers.Unconfined))
        val manager = feature.manager
        manager.check()
        val available = manager.status.value as UpdateStatus.Available
        assertEquals("1.19.0", available.release.versionName)
        assertTrue(feature.badge.value)

        coroutineScope { manager.downloadAndPrepare(this, available.release) }
        val ready = manager.status.value as UpdateStatus.Ready
        assertArrayEquals(apk, ready.file.readBytes())

        manager.installReadyUpdate().getOrThrow()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("content://${app.packageName}.updates/updates/${ready.file.name}", intent.data.toString())
        assertEquals("application/vnd.android.package-archive", intent.type)
    }

    @Test
    fun aWrongHashIsRefusedAndTheFileDeleted() = runBlocking {
        server.files["/app.apk"] = apk
        val release = AppRelease(versionCode = 41, versionName = "1.19.0", apkUrl = server.url("/app.apk"),
            sizeBytes = apk.size.toLong(), sha256 = sha.reversed())
        val manager = UpdateManager(app, NodeSettingsRepository(app))
        coroutineScope { manager.downloadAndPrepare(this, release) }
        val failed = manager.status.value as UpdateStatus.Failed
        assertTrue(failed.message.startsWith("Empreinte SHA-256 incorrecte"))
        assertFalse(app.filesDir.resolve("updates/cluster-node-41.apk").exists())
        assertTrue(manager.installReadyUpdate().isFailure)
    }
}
