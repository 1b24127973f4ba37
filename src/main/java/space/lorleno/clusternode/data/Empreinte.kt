/*
 * Computes a file's SHA-256 by streaming it through a MessageDigest in 64 KiB reads, so memory use
 * does not grow with file size.
 */
package space.lorleno.clusternode.data

import java.io.File
import java.security.MessageDigest

/** Empreinte SHA-256 d'un fichier, en hexadécimal minuscule. */
object Empreinte {
    fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                // read returns -1 at end of file; any other count goes to the digest as it is, so
                // a short last read hashes only the bytes it filled.
                val n = input.read(buf)
                if (n < 0) break
                digest.update(buf, 0, n)
            }
        }
        // Two lowercase hex digits per byte, giving 64 characters for SHA-256.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
