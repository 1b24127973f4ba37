/*
 * Checks BancModeles, the model bench. The first test runs it end to end: Coordinator serves one
 * model file, the bench downloads and measures it and keeps it as the winner. The result must be
 * stored in bancResultats and reported to the coordinator, and VerdictServeur must then name that
 * model for this device. The second test checks retenir alone: the fastest measurement within one
 * correct answer of the best count wins, subject to the reading-speed rule and the exclusion of
 * zero speed.
 */
package space.lorleno.clusternode.node

import android.os.Build
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import space.lorleno.clusternode.ClusterNodeApp
import space.lorleno.clusternode.data.CatalogModel
import space.lorleno.clusternode.data.MesureBanc
import space.lorleno.clusternode.data.VerdictServeur
import stubs.coordinator.Coordinator

@RunWith(RobolectricTestRunner::class)
class BancModelesTest {

    @Test fun theBenchDownloadsMeasuresKeepsTheWinnerAndTheBoardLearnsIt() = runBlocking {
        val coord = Coordinator(null, "cle").start()
        // Copies the coordinator's properties into the JVM, so the app's calls reach it.
        coord.systemProperties().forEach { (k, v) -> System.setProperty(k, v) }
        val fichier = Coordinator.stubModel("llm", "ctx" to 2048, "dim" to 256)
        coord.addModel("doublure", "Modèle doublure", fichier)
        val app = ApplicationProvider.getApplicationContext<ClusterNodeApp>()
        // A scope owned by the test, cancelled in finally, so the controller's and bench's
        // coroutines end with the test.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        try {
            // Robolectric gives no native library folder; a phone always has one.
            app.applicationInfo.nativeLibraryDir = app.filesDir.path
            app.controller.start(scope)
            val modele = CatalogModel(id = "doublure", name = "Modèle doublure", sizeBytes = fichier.size.toLong(),
                url = "${coord.baseUrl}/files/doublure.gguf")
            app.banc.demarrer(scope, listOf(modele))
            // Waits up to 120 s for the first terminal state. If that state is Echec, the cast
            // below fails the test.
            val fin = withTimeout(120_000) { app.banc.etat.first { it is EtatBanc.Fini || it is EtatBanc.Echec } }
            fin as EtatBanc.Fini
            assertEquals("doublure", fin.resultat.retenu)
            assertTrue(fin.resultat.mesures.single().vitesseSoutenue > 0)
            assertEquals(fin.resultat, app.bancResultats.dernier.value)
            // The report reaches the coordinator asynchronously, so the test polls until a bench
            // arrives.
            withTimeout(10_000) { while (coord.benches.isEmpty()) delay(50) }
            // The device name is built from Build's manufacturer and model, as the verdict is
            // looked up by it.
            val verdict = VerdictServeur.demander("${Build.MANUFACTURER} ${Build.MODEL}")
            assertEquals("doublure", verdict?.retenu?.id)
        } finally {
            app.controller.stop()
            scope.cancel()
            coord.stop()
        }
    }

    @Test fun theWinnerIsTheFastestOfThoseWithinOneAnswerOfTheBest() {
        // verifiables is 10 in every case, so only the speed and the correct count vary.
        fun m(id: String, v: Double, c: Int) = MesureBanc(id, id, vitesseSoutenue = v, correctes = c, verifiables = 10)
        // The best count is 7, so a (7) and b (6) qualify and c (4) does not. b is faster than a,
        // 8.0 against 6.0.
        assertEquals("b", BancModeles.retenir(listOf(m("a", 6.0, 7), m("b", 8.0, 6), m("c", 9.0, 4)))?.modelId)
        // Under the reading speed, the fastest of the fast-enough ones.
        assertEquals("e", BancModeles.retenir(listOf(m("d", 3.0, 9), m("e", 5.0, 8), m("f", 1.0, 10)))?.modelId)
        // A failed run never wins.
        assertEquals(null, BancModeles.retenir(listOf(m("g", 0.0, 10))))
    }
}
