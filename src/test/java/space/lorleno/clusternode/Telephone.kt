/*
 * Provides test helpers that stand in for the phone under Robolectric. They set the network,
 * charging and screen shadows, run the services the app asks for, capture the screen and register
 * a host activity for Compose rules. Systeme owns one NodeService controller. servicesDemandes
 * must be called after the app has requested a start, because the requests only queue in the
 * shadow application until drained.
 */
package space.lorleno.clusternode

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.PowerManager
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runners.model.Statement
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetworkCapabilities
import space.lorleno.clusternode.service.NodeService

/** Le réseau du téléphone des essais, par les ombres de Robolectric (NetworkCapabilities.TRANSPORT_…). */
fun reseau(context: Context, transport: Int) {
    val cm = context.getSystemService(ConnectivityManager::class.java)!!
    // New capabilities carry only the given transport, attached to the current active network, so
    // a query on the active network sees, for example, Wi-Fi only.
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
    /**
     * Null until the first request; after that every request goes to the same service.
     */
    private var service: ServiceController<NodeService>? = null

    // Robolectric leaves the native library folder unset; a phone always has one.
    init { app.applicationInfo.nativeLibraryDir = app.filesDir.path }

    fun servicesDemandes() {
        while (true) {
            // Each call takes one queued start request; null means the queue is empty and ends the
            // loop.
            val intent = shadowOf(app).nextStartedService ?: return
            // The service is built and created only once, from the first intent.
            val s = service ?: Robolectric.buildService(NodeService::class.java, intent).create().also { service = it }
            // Every command is delivered with flags 0 and start id 1.
            s.withIntent(intent).startCommand(0, 1)
        }
    }

    fun arreter() {
        // Nothing happens if no service was ever requested.
        service?.destroy()
    }
}

/** Ce que montre [activity], comme une capture d'écran. */
fun capture(activity: Activity): Bitmap = activity.window.decorView.let { vue ->
    Bitmap.createBitmap(vue.width, vue.height, Bitmap.Config.ARGB_8888).also { vue.draw(Canvas(it)) }
}

/** [compose], son activité hôte inscrite d'abord, comme le ferait le manifeste des essais. */
fun avecHote(compose: TestRule): RuleChain = RuleChain.outerRule { base, _ ->
    object : Statement() {
        // The outer rule registers ComponentActivity with a MAIN/LAUNCHER filter before the
        // wrapped Compose rule runs, so its host activity can be resolved when it launches.
        override fun evaluate() {
            val app = ApplicationProvider.getApplicationContext<Application>()
            val hote = ComponentName(app, ComponentActivity::class.java)
            shadowOf(app.packageManager).addActivityIfNotPresent(hote)
            shadowOf(app.packageManager).addIntentFilterForActivity(
                hote, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
            base.evaluate()
        }
    }
}.around(compose)
