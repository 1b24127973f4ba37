package space.lorleno.clusternode.data

import android.content.Context
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json

/**
 * Persistance JSON du dernier résultat de benchmark dans filesDir/banc/resultat.json.
 * Expose le dernier résultat connu via un StateFlow.
 */
class BancResultatsStore(private val context: Context) {

    private val json = Json {
        prettyPrint = true
        encodeDefaults = true
        ignoreUnknownKeys = true
    }

    val fichier: File by lazy {
        val dir = File(context.filesDir, "banc").also { it.mkdirs() }
        File(dir, "resultat.json")
    }

    private val _dernier = MutableStateFlow<BancResultat?>(null)
    val dernier: StateFlow<BancResultat?> = _dernier.asStateFlow()

    /** Charge le résultat depuis le fichier si présent et l'expose dans le flow. */
    fun charger(): BancResultat? {
        // A missing, unreadable or malformed file gives null, which also clears any value already
        // in the flow.
        val r = runCatching {
            if (!fichier.exists()) null
            else json.decodeFromString(BancResultat.serializer(), fichier.readText())
        }.getOrNull()
        _dernier.value = r
        return r
    }

    fun enregistrer(resultat: BancResultat) {
        // The flow is updated before the write, and write failures are swallowed, so the flow may
        // hold a result the file lacks.
        _dernier.value = resultat
        runCatching {
            // Recreates the directory in case it was removed after the lazy init.
            fichier.parentFile?.mkdirs()
            fichier.writeText(json.encodeToString(BancResultat.serializer(), resultat))
        }
    }

    fun effacer() {
        _dernier.value = null
        runCatching { fichier.delete() }
    }
}
