package space.lorleno.clusternode

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.PowerManager
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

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
