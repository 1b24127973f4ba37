/*
 * Runs an HTTP server on a free loopback port that serves byte arrays from `files` by request
 * path, records every Range header in `ranges`, and can cut one response short for any path in
 * `cutOnce`. A Range of "bytes=N-" with N above 0 gets a 206 with the bytes from N on. No Range
 * gets the whole array with 200. A cut response writes half of what remains and then throws, so
 * the client gets fewer bytes than declared and must resume.
 */
package space.lorleno.clusternode.data

import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetSocketAddress
import java.util.Collections

/** Serveur de fichiers des essais : sert des octets par chemin, avec HTTP Range. */
class ModelServer : AutoCloseable {
    /**
     * Keyed by URI path, such as "/m.gguf". It is synchronized because tests write it while the
     * server's thread reads it.
     */
    val files = Collections.synchronizedMap(mutableMapOf<String, ByteArray>())
    /** En-têtes Range reçus, dans l'ordre (null pour une requête sans Range). */
    val ranges = Collections.synchronizedList(mutableListOf<String?>())
    /** Chemins dont la prochaine réponse est coupée à mi-chemin. */
    val cutOnce = Collections.synchronizedSet(mutableSetOf<String>())

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val bytes = files[ex.requestURI.path]
            val range = ex.requestHeaders.getFirst("Range")
            // Recorded before the 404 check, so a request for a missing path still adds one entry.
            ranges += range
            if (bytes == null) {
                ex.sendResponseHeaders(404, -1); ex.close(); return@createContext
            }
            // Only the start offset is read and any end offset is ignored: "bytes=150000-" gives
            // 150000, and no header gives 0.
            val start = range?.removePrefix("bytes=")?.substringBefore('-')?.toLong() ?: 0L
            if (start > 0) {
                ex.responseHeaders.add("Content-Range", "bytes $start-${bytes.size - 1}/${bytes.size}")
            }
            // The declared length is what remains: 300000 - 150000 = 150000 bytes.
            ex.sendResponseHeaders(if (start > 0) 206 else 200, bytes.size - start)
            // `remove` makes the cut happen once, so the next request for the same path is served
            // in full.
            if (cutOnce.remove(ex.requestURI.path)) {
                ex.responseBody.write(bytes, start.toInt(), (bytes.size - start.toInt()) / 2)
                ex.responseBody.flush()
                throw IOException("coupure voulue")
            }
            ex.responseBody.write(bytes, start.toInt(), bytes.size - start.toInt())
            ex.close()
        }
        start()
    }

    /**
     * The port was chosen by the system because the server bound to port 0, so it is read back
     * from the bound address.
     */
    fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    override fun close() = server.stop(0)
}
