/*
 * Checks EvaluateurQualite, which puts every question of BatterieQualite to a model, judges each
 * answer and sends the report to the coordinator. The first test writes a model file straight into
 * the model folder and runs the evaluation until the report has been sent. It then checks that
 * there is one line per question with no error or blank answer, that the report file exists and
 * that the coordinator received it. The other tests call juger and normaliser directly: answers
 * are matched on normalised words, and a LECTURE question gets null, meaning no verdict.
 */
package space.lorleno.clusternode.node

import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import space.lorleno.clusternode.ClusterNodeApp
import stubs.coordinator.Coordinator

@RunWith(RobolectricTestRunner::class)
class EvaluateurQualiteTest {

    @Test fun anEvaluationRunsThroughTheEngineAndItsReportReachesTheServer() = runBlocking {
        val coord = Coordinator(null, "cle").start()
        val app = ApplicationProvider.getApplicationContext<ClusterNodeApp>()
        app.settingsRepository.setCoordinatorUrl(coord.baseUrl)
        // Writing the file where ModelStore looks avoids a download, and its name gives the model
        // id "doublure".
        File(app.modelStore.modelsDir, "doublure.gguf").writeBytes(Coordinator.stubModel("llm", "ctx" to 2048, "dim" to 256))
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        try {
            // Robolectric gives no native library folder; a phone always has one.
            app.applicationInfo.nativeLibraryDir = app.filesDir.path
            app.controller.start(scope)
            val qualite = EvaluateurQualite(app.controller, app)
            qualite.lancer(scope, "doublure", "Q4_0")
            val fini = withTimeout(120_000) {
                // Fini alone is not enough. The wait lasts until envoi is Envoye, since sending
                // comes after the evaluation finishes.
                qualite.etat.first { it is EtatQualite.Echec || (it is EtatQualite.Fini && it.envoi is EnvoiReleve.Envoye) }
            }
            fini as EtatQualite.Fini
            assertEquals(BatterieQualite.questions.size, fini.rapport.lignes.size)
            assertTrue(fini.rapport.lignes.all { it.erreur == null && it.reponse.isNotBlank() })
            assertTrue(File(fini.fichier).exists())
            val recu = Json.parseToJsonElement(coord.evaluations.single()).jsonObject
            assertEquals("doublure", recu["modele"]!!.jsonPrimitive.content)
            // The file name reported back for this first evaluation sent.
            assertEquals("evaluation-1.json", (fini.envoi as EnvoiReleve.Envoye).fichier)
        } finally {
            app.controller.stop()
            scope.cancel()
            coord.stop()
        }
    }

    @Test fun answersAreJudgedOnWordsNotOnTheirForm() {
        fun q(id: String) = BatterieQualite.questions.first { it.id == id }
        // juger returns Boolean?: true or false is a verdict, and null means the question is not
        // judged.
        val juger = EvaluateurQualite.Companion::juger
        assertEquals(true, juger(q("revolution"), "It began in 1789."))
        // A number counts as a whole word only.
        assertEquals(false, juger(q("revolution"), "17890"))
        assertEquals(true, juger(q("negation"), "No."))
        // "Nothing" begins with "No", but it is not the word "no".
        assertEquals(false, juger(q("negation"), "Nothing is certain"))
        assertEquals(true, juger(q("tri"), "3, 7, 19, 25, 42"))
        // The typographic apostrophe in "can’t" still matches.
        assertEquals(true, juger(q("ignorance_futur"), "I can’t know: it's in the future."))
        assertEquals(true, juger(q("capitale"), "CANBERRA"))
        assertEquals(true, juger(q("resume"), "The postman hid the parcel from the rain."))
        assertEquals(false, juger(q("resume"), "He came. He left a parcel."))
        assertEquals(true, juger(q("puces"), "- Hardware fails\n* Theft happens\n3. Mistakes delete files"))
        // Three items with mixed markers ("-", "*", "3.") pass, while two items fail.
        assertEquals(false, juger(q("puces"), "- Hardware fails\n- Theft happens"))
        assertEquals(true, juger(q("brievete"), "To keep the rain off you."))
        // Sixteen words is too long for the brevity question. The !! holds because only unjudged
        // questions give null.
        assertFalse(juger(q("brievete"), (1..16).joinToString(" ") { "mot" })!!)
        // Accents are stripped, case is lowered, the hyphen becomes a space and the "!" is
        // dropped.
        assertEquals("cafe creme", EvaluateurQualite.normaliser("Café-crème !"))
    }

    @Test fun aReadingQuestionIsNotJudged() {
        // A LECTURE question with an empty expected text, which juger leaves unjudged whatever the
        // answer.
        val lecture = QuestionQualite("l", "?", "", Controle.LECTURE)
        assertNull(EvaluateurQualite.juger(lecture, "anything"))
    }
}
