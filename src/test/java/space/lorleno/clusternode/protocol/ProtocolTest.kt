/*
 * Checks the wire format kept by Protocol.json. A PopResponse whose job mixes text and an image
 * part must write its defaults and leave out null keys. It must decode back to an equal job even
 * when unknown keys are present. The subject and node-key helpers must build and trim strings
 * exactly as shown.
 */
package space.lorleno.clusternode.protocol

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ProtocolTest {

    @Test
    fun popReplyWithMultimodalJobRoundTripsAndNullsStayOff() {
        val job = Job(
            jobId = "j1",
            model = "m",
            messages = listOf(
                ChatMessage("system", "sois bref"),
                ChatMessage.withParts("user", listOf(ContentPart("text", text = "quoi ?"), ContentPart("image", mediaId = "m7"))),
            ),
        )
        val wire = Protocol.json.encodeToString(PopResponse.serializer(), PopResponse(job = job))
        // Defaults are written, null fields are left out.
        assertTrue(wire.contains("\"protocol\":1"))
        // No key written with a null value, so the absent reason and retryAfterMs fields leave
        // nothing in the text.
        assertFalse(wire.contains("null"))
        assertFalse(wire.contains("reason"))
        // A newer coordinator's extra keys are skipped.
        val back = Protocol.json.decodeFromString(PopResponse.serializer(), wire.replaceFirst("{", "{\"queue\":3,"))
        assertEquals(job, back.job)
        assertEquals(listOf("m7"), back.job!!.imageParts.map { it.mediaId })
        assertNull(back.retryAfterMs)
    }

    @Test
    fun subjectsAndNodeKey() {
        assertEquals("cluster.v1.control.n1", Protocol.controlSubject("n1"))
        assertEquals("cluster.v1.result.j1", Protocol.resultSubject("j1"))
        assertEquals("cle", Protocol.nodeKeyOf(" cle "))
        // A key made only of spaces yields null, not a trimmed value.
        assertNull(Protocol.nodeKeyOf("  "))
    }
}
