package space.lorleno.clusternode.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.PowerManager

import androidx.core.app.NotificationCompat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.combine

import space.lorleno.clusternode.ClusterNodeApp
import space.lorleno.clusternode.MainActivity
import space.lorleno.clusternode.R
import space.lorleno.clusternode.node.NodeController
import space.lorleno.clusternode.node.NodeUiState
import space.lorleno.clusternode.protocol.NodeState

/**
 * Service de premier plan : garde le runtime vivant quand l'écran est éteint,
 * et porte la notification permanente. Il tourne en foreground de type dataSync.
 */
class NodeService : Service() {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private lateinit var controller: NodeController
    private var wakeLock: PowerManager.WakeLock? = null
    /** Suit l'état pour la notification et le wake lock ; arrêté avant que le nœud ne s'arrête. */
    private var suivi: Job? = null

    override fun onCreate() {
        super.onCreate()
        controller = (application as ClusterNodeApp).controller
        createChannel()
        // Foreground first, work after — l'OS exige le contrat rapidement.
        startForegroundCompat(buildNotification(controller.ui.value))
        scope.launch { controller.start(scope) }
        // Vérification des mises à jour en arrière-plan.
        (application as ClusterNodeApp).updates.checkInBackground(scope)
        // Model changes also rebuild the notification, even though only ui is passed on.
        suivi = scope.launch {
            // Notification ET wake lock suivent le même état d'affichage.
            combine(controller.ui, controller.modelStore.models) { ui, _ -> ui }
                .collect { ui ->
                    updateNotification(ui)
                    updateWakeLock(ui.state)
                }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_STOP -> {
                stopNode()
                // START_NOT_STICKY stops the system from recreating the service after an explicit
                // stop.
                return START_NOT_STICKY
            }
            // The state is read inside the coroutine, so the toggle follows the latest value.
            ACTION_TOGGLE_PAUSE -> scope.launch {
                val paused = controller.ui.value.state == NodeState.PAUSED
                controller.setPaused(!paused)
            }
        }
        // A sticky restart delivers a null intent, which matches no branch and just keeps the
        // service running.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // Nothing posts the notification or takes the wake lock again while the node stops.
        runBlocking { suivi?.cancelAndJoin() }
        releaseWakeLock()
        // Waits for the controller to stop before the scope is cancelled, because controller.start
        // was launched in this scope. runCatching keeps a failing stop from skipping the cancel
        // and super.onDestroy().
        runBlocking { runCatching { controller.stop() } }
        scope.cancel()
        super.onDestroy()
    }

    private fun stopNode() {
        runBlocking { suivi?.cancelAndJoin() }
        releaseWakeLock()
        // Removes the notification before stopSelf; onDestroy then stops the controller.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /// Wake lock court et non référencé, tenu pendant la génération : l'écran
    /// peut s'éteindre, le réseau et l'inférence restent debout ; au premier
    /// relâchement, le CPU dort. Jamais de lock permanent (chaque allocation
    /// est bornée et relâchée ici ou à toute sortie d'état).
    internal fun updateWakeLock(state: NodeState) {
        // LOADING holds the lock too, so model preparation survives screen-off.
        if (state == NodeState.BUSY || state == NodeState.LOADING) {
            acquireWakeLock()
        } else {
            releaseWakeLock()
        }
    }

    private fun acquireWakeLock() {
        // After the timeout, isHeld is false and a fresh lock is created and acquired for another
        // 15 minutes.
        if (wakeLock?.isHeld == true) return
        val power = getSystemService(Context.POWER_SERVICE) as PowerManager
        wakeLock = power.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "cluster-node:generation",
        ).apply {
            // Not reference-counted, so a single release frees the lock however many times acquire
            // ran.
            setReferenceCounted(false)
            // Borne de sécurité : le lock expire seul au bout de 15 min.
            acquire(15 * 60 * 1000L)
        }
    }

    private fun releaseWakeLock() {
        // release() on a lock that is no longer held throws. The 15-minute timeout can expire
        // between isHeld and release, hence runCatching.
        wakeLock?.let { lock ->
            if (lock.isHeld) runCatching { lock.release() }
        }
        wakeLock = null
    }

    // --- Notification permanente ---

    private fun createChannel() {
        // IMPORTANCE_LOW : visible sans intrusion, jamais de son ni de pop-in.
        val channel = NotificationChannel(
            CHANNEL_ID,
            getString(R.string.channel_name),
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = getString(R.string.channel_description)
            setShowBadge(false)
        }
        getSystemService(NotificationManager::class.java)
            ?.createNotificationChannel(channel)
    }

    private fun startForegroundCompat(notification: Notification) {
        // The three-argument startForeground with a service type exists only from API 29.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(
                NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
            )
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    internal fun updateNotification(ui: NodeUiState) {
        val manager = getSystemService(NotificationManager::class.java)
        manager?.notify(NOTIFICATION_ID, buildNotification(ui))
    }

    private fun buildNotification(ui: NodeUiState): Notification {
        // Request codes 0 and 1 keep the two PendingIntents distinct. FLAG_IMMUTABLE is mandatory
        // on Android 12 and later.
        val openApp = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val togglePause = PendingIntent.getService(
            this,
            1,
            Intent(this, NodeService::class.java).setAction(ACTION_TOGGLE_PAUSE),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        val stateLabel = when (ui.state) {
            NodeState.IDLE -> getString(R.string.state_idle)
            NodeState.LOADING -> getString(R.string.state_loading)
            NodeState.BUSY -> getString(R.string.state_busy)
            NodeState.PAUSED -> getString(R.string.state_paused)
            NodeState.ERROR -> getString(R.string.state_error)
        }
        val toggleLabel = if (ui.state == NodeState.PAUSED) {
            getString(R.string.action_resume)
        } else {
            getString(R.string.action_pause)
        }

        return NotificationCompat.Builder(this, CHANNEL_ID)
            // Le corps dit, en une phrase, ce que le nœud fait.
            .setContentTitle(stateLabel).setContentText(corpsNotification(ui))
            .setSmallIcon(R.drawable.ic_node)
            .setColor(0xFFD9F878.toInt())
            .setColorized(false)
            .setSubText(ui.loadedModel ?: getString(R.string.app_name))
            .setContentIntent(openApp)
            .addAction(0, toggleLabel, togglePause)
            .setOngoing(true)
            .setSilent(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .build()
    }

    /// Corps de la notification : le travail en cours, le veto nommé,
    /// une panne en une ligne.
    private fun corpsNotification(ui: NodeUiState): String = when (ui.state) {
        // Zero or negative rates fall back to the generic sentence. format uses the default
        // locale, so 12.345 can show as "12,3".
        NodeState.BUSY -> if (ui.lastTokensPerSec > 0) {
            "Il calcule une réponse · %.1f tok/s"
                .format(ui.lastTokensPerSec)
        } else {
            "Il calcule une réponse pour le parc"
        }
        NodeState.PAUSED -> "En pause. Il ne prendra aucun travail."
        NodeState.ERROR -> ui.lastError ?: "Quelque chose s’est mal passé"
        NodeState.IDLE -> when {
            // A self veto outranks the model-missing message while idle.
            ui.selfVeto != null -> ui.selfVeto
            ui.loadedModel == null -> "Prêt. Il lui manque un modèle."
            else -> "Prêt. Il travaillera branché, au frais."
        }
        NodeState.LOADING -> "Il prépare son modèle"
    }

    companion object {
        const val ACTION_START = "space.lorleno.clusternode.START"
        const val ACTION_STOP = "space.lorleno.clusternode.STOP"
        const val ACTION_TOGGLE_PAUSE = "space.lorleno.clusternode.TOGGLE_PAUSE"

        fun start(context: Context) {
            val intent = Intent(context, NodeService::class.java).setAction(ACTION_START)
            // startForegroundService obliges the service to call startForeground promptly, which
            // onCreate does. ACTION_START has no branch in onStartCommand.
            context.startForegroundService(intent)
        }

        fun stop(context: Context) {
            context.startService(
                Intent(context, NodeService::class.java).setAction(ACTION_STOP),
            )
        }
    }
}

/**
 * A channel's importance cannot be changed once created. Changing it requires a new channel ID.
 */
private const val CHANNEL_ID = "cluster_node_status"

/**
 * startForeground rejects an ID of zero.
 */
private const val NOTIFICATION_ID = 42
