/*
 * Checks that ConversationStore survives a reload in a new instance, keeping only the newest
 * turns, and that an unreadable file loads as an empty conversation.
 */
package space.lorleno.clusternode.chat

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ConversationStoreTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun historyReloadsInANewStoreAndKeepsTheNewestTurns() = runBlocking {
        // Roles cycle through TurnRole by it % size, and the timestamps run from 1 to 250.
        val turns = (1..250).map { ChatTurn("t$it", TurnRole.values()[it % TurnRole.values().size], "texte $it", it.toLong()) }
        ConversationStore(context).save(turns)
        val reloaded = ConversationStore(context).load()
        // A new store reads back only the last MAX_TURNS turns, in their original order.
        assertEquals(turns.takeLast(ConversationStore.MAX_TURNS), reloaded)
    }

    @Test
    fun aCorruptFileGivesAnEmptyConversation() = runBlocking {
        // The file name is the one the store reads under filesDir.
        File(context.filesDir, "conversation.json").writeText("{pas du json")
        assertEquals(emptyList<ChatTurn>(), ConversationStore(context).load())
    }
}
