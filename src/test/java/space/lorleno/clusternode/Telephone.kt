package space.lorleno.clusternode

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.PowerManager
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetworkCapabilities
import space.lorleno.clusternode.service.NodeService

/** Le réseau du téléphone des essais, par les ombres de Robolectric (NetworkCapabilities.TRANSPORT_…). */
fun reseau(context: Context, transport: Int) {
    val cm = context.getSystemService(ConnectivityManager::class.java)!!
    val caps = ShadowNetworkCapabilities.newInstance()
    shadowOf(caps).addTransportType(transport)
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
}

/** Un téléphone apte au travail : en charge, écran éteint, en Wi-Fi. */
@Suppress("DEPRECATION")
fun apteAuTravail(context: Context) {
    shadowOf(context.getSystemService(BatteryManager::class.java)).setIsCharging(true)
    shadowOf(context.getSystemService(PowerManager::class.java)).setIsInteractive(false)
    reseau(context, NetworkCapabilities.TRANSPORT_WIFI)
}

/**
 * Le système du téléphone pour les services que l'appli demande : la première demande crée
 * NodeService, chaque demande suivante va à son onStartCommand ; [arreter] le détruit.
 */
class Systeme(private val app: Application) {
    private var service: ServiceController<NodeService>? = null

    fun servicesDemandes() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            val s = service ?: Robolectric.buildService(NodeService::class.java, intent).create().also { service = it }
            s.withIntent(intent).startCommand(0, 1)
        }
    }

    fun arreter() {
        service?.destroy()
    }
}
