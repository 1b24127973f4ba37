package space.lorleno.clusternode

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import space.lorleno.clusternode.enroll.EnrollCode
import space.lorleno.clusternode.service.NodeService
import space.lorleno.clusternode.ui.theme.ClusterNodeTheme

/**
 * L'activité de lancement : le thème autour de [NodeApp]. Elle lit le lien d'invitation qui
 * l'ouvre, relance le service du nœud quand il a sa clé et demande le droit de notifier.
 */
class MainActivity : ComponentActivity() {

    private val app: ClusterNodeApp get() = application as ClusterNodeApp

    // Refuser ne change rien au travail du nœud : seule sa notification reste muette.
    private val demandeNotifications =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lireInvitation(intent)
        setContent {
            ClusterNodeTheme { NodeApp(app) }
        }
        if (Build.VERSION.SDK_INT >= 33 &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            demandeNotifications.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        // Sans clé NATS, le nœud n'a nulle part où travailler : l'enrôlement démarrera le service.
        app.transferScope.launch {
            if (app.settingsRepository.settings.first().natsToken.isNotBlank()) NodeService.start(app)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        lireInvitation(intent)
    }

    override fun onResume() {
        super.onResume()
        app.updates.onResume()
    }

    private fun lireInvitation(intent: Intent?) {
        EnrollCode.depuisLien(intent?.data)?.let { app.enrollment.deposerCodeEntrant(it) }
    }
}
