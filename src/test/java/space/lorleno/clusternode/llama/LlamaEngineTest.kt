/*
 * Checks LlamaEngine with model files in a small text format of key=value lines giving type, ctx
 * and dim. With such a model, the answer repeats the last user message word by word, so "the cat
 * sleeps on the mat" comes back as six completion tokens. The tests cover streamed deltas that
 * join into the content, stop sequences, maxTokens, aborting through shouldStop and refusing a
 * file not in this format. They also show that images need a loaded projector and add its capped
 * token count to the prompt.
 */
package space.lorleno.clusternode.llama

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import space.lorleno.clusternode.protocol.ChatMessage
import space.lorleno.clusternode.protocol.ContentPart
import space.lorleno.clusternode.protocol.JobParams

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class LlamaEngineTest {
    @get:Rule val tmp = TemporaryFolder()

    private val question = listOf(ChatMessage("system", "Be brief."), ChatMessage("user", "the cat sleeps on the mat"))

    /**
     * Each call makes a fresh engine with its own file in the temporary folder. It asserts the
     * load succeeded, so a failed load stops the test at once.
     */
    private fun loaded(): LlamaEngine = LlamaEngine().also { engine ->
        val model = tmp.newFile("m.stub").apply { writeText("LLAMA-NODE-STUB 1\ntype=llm\nctx=512\ndim=256\n") }
        assertTrue(runBlocking { engine.loadModel("m", model.path, 0, 0) }.isSuccess)
    }

    @Test fun streamsAnAnswerWithStats() = runBlocking {
        val deltas = mutableListOf<String>()
        val out = loaded().generate(question, JobParams()) { deltas += it }.getOrThrow()
        assertEquals("the cat sleeps on the mat", out.content)
        assertEquals(out.content, deltas.joinToString(""))
        // The answer's six words are six completion tokens. The prompt holds more than those six.
        assertEquals(6, out.completionTokens)
        assertTrue(out.promptTokens > 6)
        assertEquals("stop", out.finishReason)
    }

    @Test fun stopSequenceCutsTheAnswerAndMaxTokensEndsIt() = runBlocking {
        val engine = loaded()
        val deltas = StringBuilder()
        // The stop " the m" ends the answer before it, so the content stops at "on". Nothing past
        // the stop is streamed, so the deltas still equal the content.
        val cut = engine.generate(question, JobParams(stop = listOf(" the m"))) { deltas.append(it) }.getOrThrow()
        assertEquals("the cat sleeps on", cut.content)
        assertEquals(cut.content, deltas.toString())
        val short = engine.generate(question, JobParams(maxTokens = 2)) { }.getOrThrow()
        // maxTokens = 2 keeps the first two words and reports "length" as the finish reason.
        assertEquals("the cat" to "length", short.content to short.finishReason)
    }

    @Test fun abortsBetweenTokens() = runBlocking {
        var pieces = 0
        // shouldStop is checked between tokens. After the third delta, `pieces` is 3, so
        // generation ends with three words and "abort".
        val out = loaded().generate(question, JobParams(), shouldStop = { pieces >= 3 }) { pieces++ }.getOrThrow()
        assertEquals("the cat sleeps" to "abort", out.content to out.finishReason)
    }

    @Test fun imagesNeedTheProjectorAndCountAsTokens() = runBlocking {
        val engine = loaded()
        val photo = question.take(1) + listOf(ChatMessage.withParts("user", listOf(ContentPart("image"), ContentPart("text", "what is it"))))
        val jpeg = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 1, 2, 3)
        // With no projector loaded, a request carrying an image fails with "vision_unavailable".
        assertEquals("vision_unavailable", engine.generate(photo, JobParams(), listOf(jpeg)) { }.exceptionOrNull()?.message)
        val proj = tmp.newFile("p.stub").apply { writeText("LLAMA-NODE-STUB 1\ntype=mmproj\nimage_tokens=300\n") }
        // The projector declares 300 tokens per image, and maxImageTokens caps that at 100.
        assertTrue(engine.loadProjector(proj.path, maxImageTokens = 100).isSuccess)
        val text = engine.generate(question.take(1) + ChatMessage("user", "what is it"), JobParams()) { }.getOrThrow()
        val seen = engine.generate(photo, JobParams(), listOf(jpeg)) { }.getOrThrow()
        // The image is described by its format and its 5-byte length, followed by the text part.
        assertEquals("[image 1: jpeg, 5 bytes] what is it", seen.content)
        // The prompt is the same as the text-only one plus 100 tokens: the capped count, not the
        // declared 300.
        assertEquals(text.promptTokens + 100, seen.promptTokens)
    }

    @Test fun refusesAWrongModelFile() = runBlocking {
        val engine = LlamaEngine()
        val gguf = tmp.newFile("real.gguf").apply { writeBytes("GGUF\u0003\u0000".toByteArray()) }
        // Loading a file not in the expected format fails with "load_failed (code 2)".
        assertEquals("load_failed (code 2)", engine.loadModel("x", gguf.path, 0, 0).exceptionOrNull()?.message)
        // A failed load leaves no model, so generate fails with the same "load_failed" reason.
        assertEquals("load_failed", engine.generate(question, JobParams()) { }.exceptionOrNull()?.message)
    }
}
