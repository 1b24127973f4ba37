package space.lorleno.clusternode.data

import java.io.File
import java.security.MessageDigest

/** Empreinte SHA-256 d'un fichier, en hexadécimal minuscule. */
object Empreinte {
    fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val count = input.read(buffer)
                if (count < 0) break
                digest.update(buffer, 0, count)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
