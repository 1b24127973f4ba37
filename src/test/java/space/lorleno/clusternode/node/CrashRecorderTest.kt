/*
 * Checks that a crash survives into the next start. A thread named "travail" dies of an uncaught
 * exception, and CrashRecorder.install then exposes it as lastCrash, formatted "exception: message
 * [thread name]". Once the controller starts, it must put a line beginning "Crash précédent" at
 * ERROR level in its events. clear() in finally removes the record, so later tests start with no
 * pending crash.
 */
package space.lorleno.clusternode.node

import androidx.test.core.app.ApplicationProvider
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import space.lorleno.clusternode.ClusterNodeApp

@RunWith(RobolectricTestRunner::class)
class CrashRecorderTest {
    @Test fun aCrashIsReportedInTheJournalAtTheNextStart() = runBlocking {
        val app = ApplicationProvider.getApplicationContext<ClusterNodeApp>()
        // join returns only after the thread has died of its exception, so the crash is recorded
        // before install reads it.
        thread(name = "travail") { throw IllegalStateException("boum") }.join()
        // The next start reads what the crash left.
        CrashRecorder.install(app)
        assertEquals("java.lang.IllegalStateException: boum [thread travail]", CrashRecorder.lastCrash?.message)
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        try {
            // Robolectric gives no native library folder; a phone always has one.
            app.applicationInfo.nativeLibraryDir = app.filesDir.path
            app.controller.start(scope)
            val ligne = withTimeout(10_000) {
                // Waits for an event list holding the crash line, then picks that line out of the
                // list.
                app.controller.events.first { l -> l.any { it.message.startsWith("Crash précédent") } }
            }.first { it.message.startsWith("Crash précédent") }
            assertEquals(NodeEvent.Level.ERROR, ligne.level)
            assertTrue(ligne.message.endsWith("boum [thread travail]"))
        } finally {
            app.controller.stop()
            scope.cancel()
            CrashRecorder.clear()
        }
    }
}
