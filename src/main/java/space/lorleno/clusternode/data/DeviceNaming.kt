package space.lorleno.clusternode.data

import android.content.Context
import android.os.Build
import android.provider.Settings

/** Nom proposé pour le nœud, d'après l'appareil. */
object DeviceNaming {
    /** Le nom que l'utilisateur a donné à l'appareil, sinon « fabricant modèle ». */
    fun suggest(context: Context): String =
        Settings.Global.getString(context.contentResolver, Settings.Global.DEVICE_NAME)
            ?.takeIf { it.isNotBlank() }
            ?: "${Build.MANUFACTURER} ${Build.MODEL}"
}
