package space.lorleno.clusternode.node

import android.content.Context
import android.util.Log
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import space.lorleno.clusternode.protocol.CrashRecord
import space.lorleno.clusternode.protocol.Protocol

private const val TAG = "CrashRecorder"

// Persiste la dernière exception non rattrapée dans un fichier JSON local,
// relu au démarrage suivant.
object CrashRecorder {
    private const val FILE_NAME = "last_crash.json"
    private const val MAX_STACK = 8_000
    private const val MAX_MESSAGE = 512

    // Dernier crash connu, lu depuis le fichier à l'installation — null
    // tant qu'aucun crash non rattrapé n'a été enregistré.
    @Volatile
    var lastCrash: CrashRecord? = null
        private set

    @Volatile
    private var file: File? = null

    fun install(context: Context) {
        val target = File(context.filesDir, FILE_NAME)
        file = target
        // Read before the handler is installed, so this holds the previous run's crash. write
        // never updates lastCrash.
        lastCrash = readFrom(target)

        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            // On persiste le crash, puis on le repasse au handler précédent.
            try {
                write(target, thread, throwable)
            } catch (t: Throwable) {
                // Échec de persistance : journalisé, sans masquer le crash d'origine.
                Log.e(TAG, "Trace de crash non persistée", t)
            }
            // The previous handler is captured before replacement and called last, so its
            // behaviour still follows the write.
            previous?.uncaughtException(thread, throwable)
        }
    }

    // Oublie le crash enregistré et supprime le fichier.
    fun clear() {
        lastCrash = null
        // Does nothing on disk before install; a delete failure is ignored.
        runCatching { file?.delete() }
    }

    private fun readFrom(target: File): CrashRecord? = runCatching {
        if (!target.exists()) return@runCatching null
        Protocol.json.decodeFromString(CrashRecord.serializer(), target.readText())
    }.getOrNull()

    private fun write(target: File, thread: Thread, throwable: Throwable) {
        val sw = StringWriter()
        PrintWriter(sw).use { throwable.printStackTrace(it) }
        val trace = sw.toString()
        // Message capped at 512 chars and trace at 8,000, keeping the file small.
        val record = CrashRecord(
            ts = System.currentTimeMillis(),
            message = buildString {
                append(throwable.javaClass.name)
                throwable.message?.let { append(": ").append(it) }
                append(" [thread ").append(thread.name).append(']')
            }.take(MAX_MESSAGE),
            stack = trace.take(MAX_STACK),
        )
        // Overwrites the file, so only the most recent crash is kept.
        target.writeText(Protocol.json.encodeToString(CrashRecord.serializer(), record))
    }
}
