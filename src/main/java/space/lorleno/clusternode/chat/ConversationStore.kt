/*
 * Keeps the chat turns as one JSON list in the app's files directory, and each read, write and
 * delete runs on the IO dispatcher. Errors are swallowed: load gives an empty list when the file
 * is missing or unreadable, and save and clear fail silently.
 */
package space.lorleno.clusternode.chat

import android.content.Context
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Persistance JSON simple de la conversation chat. Tolérant aux erreurs : une
 * corruption ne plante jamais — on repart d'une conversation vide.
 */
class ConversationStore(context: Context) {

    private val file = File(context.filesDir, "conversation.json")
    /**
     * Unknown keys are ignored, so a file holding fields that ChatTurn lacks still decodes.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    suspend fun load(): List<ChatTurn> = withContext(Dispatchers.IO) {
        if (!file.exists()) return@withContext emptyList()
        try {
            json.decodeFromString(ListSerializer(ChatTurn.serializer()), file.readText())
        } catch (t: Throwable) {
            emptyList()
        }
    }

    suspend fun save(turns: List<ChatTurn>) {
        withContext(Dispatchers.IO) {
            try {
                // Only the newest MAX_TURNS are written, so 250 turns save the last 200.
                val bornes = turns.takeLast(MAX_TURNS)
                file.writeText(json.encodeToString(ListSerializer(ChatTurn.serializer()), bornes))
            } catch (_: Throwable) { /* best-effort */ }
        }
    }

    suspend fun clear() {
        withContext(Dispatchers.IO) {
            try {
                // Once the file is gone, load returns an empty list.
                file.delete()
            } catch (_: Throwable) {}
        }
    }

    companion object {
        const val MAX_TURNS = 200
    }
}
