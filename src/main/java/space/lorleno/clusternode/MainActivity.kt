/*
 * Starts the node's interface: reads an invitation link from the launching intent and from later
 * ones, sets the Compose content, asks for the notification permission on Android 13 and later,
 * starts the node service, and tells the update checker on each resume. Link codes go through
 * app.enrollment, where NodeApp collects them to open the join sheet.
 */
package space.lorleno.clusternode

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import space.lorleno.clusternode.enroll.EnrollCode
import space.lorleno.clusternode.service.NodeService
import space.lorleno.clusternode.ui.theme.ClusterNodeTheme

/**
 * L'activité de lancement : le thème autour de [NodeApp]. Elle lit le lien d'invitation qui
 * l'ouvre, démarre le service du nœud et demande le droit de notifier.
 */
class MainActivity : ComponentActivity() {

    private val app: ClusterNodeApp get() = application as ClusterNodeApp

    // Refuser ne change rien au travail du nœud : seule sa notification reste muette.
    private val demandeNotifications =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The link is read before setContent, so its code is already deposited when the interface
        // is first composed.
        lireInvitation(intent)
        setContent {
            ClusterNodeTheme { NodeApp(app) }
        }
        // POST_NOTIFICATIONS is a runtime permission only from API 33; below that no check or
        // request is made.
        if (Build.VERSION.SDK_INT >= 33 &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            demandeNotifications.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        // Le service donne au nœud ses réglages, clé NATS ou non (la discussion locale en a
        // besoin) ; sans clé, sa boucle de connexion attend l'enrôlement, qui le redemande.
        NodeService.start(app)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later reads of intent return this new link rather than the one that
        // first opened the activity.
        setIntent(intent)
        lireInvitation(intent)
    }

    override fun onResume() {
        super.onResume()
        app.updates.onResume()
    }

    private fun lireInvitation(intent: Intent?) {
        // A null intent, a missing URI or a link that depuisLien rejects deposits nothing.
        EnrollCode.depuisLien(intent?.data)?.let { app.enrollment.deposerCodeEntrant(it) }
    }
}
