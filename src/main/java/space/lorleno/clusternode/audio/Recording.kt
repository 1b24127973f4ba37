package space.lorleno.clusternode.audio

import java.io.File

/** Résultat d'un enregistrement : le fichier audio et sa durée. */
data class Recording(
    val file: File,
    val durationMs: Long,
) {
    /** Supprime le fichier enregistré. */
    fun delete() {
        // File.delete() returns false instead of throwing; that result is ignored here.
        file.delete()
    }
}
