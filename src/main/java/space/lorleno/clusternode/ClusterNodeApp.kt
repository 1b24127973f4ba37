package space.lorleno.clusternode

import android.app.Application
import android.os.Build
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import space.lorleno.clusternode.chat.ChatEngine
import space.lorleno.clusternode.chat.ChatMedia
import space.lorleno.clusternode.chat.ConversationStore
import space.lorleno.clusternode.data.BancResultatsStore
import space.lorleno.clusternode.data.ModelCatalogRepository
import space.lorleno.clusternode.data.ModelStore
import space.lorleno.clusternode.data.NodeSettingsRepository
import space.lorleno.clusternode.data.Temoin
import space.lorleno.clusternode.enroll.EnrollmentManager
import space.lorleno.clusternode.node.BancModeles
import space.lorleno.clusternode.node.CrashRecorder
import space.lorleno.clusternode.node.NodeController
import space.lorleno.clusternode.update.UpdateFeature
import space.lorleno.clusternode.update.createUpdateFeature

/**
 * Point d'entrée : fournit les singletons (settings, contrôleur nœud, …).
 */
class ClusterNodeApp : Application() {

    /**
     * Portée de l'application pour les tâches d'arrière-plan (IO) : l'échec
     * d'une tâche n'annule pas les autres.
     */
    val transferScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Lazy and thread-safe by default, so every feature below shares this one instance, created on
     * first access.
     */
    val settingsRepository: NodeSettingsRepository by lazy { NodeSettingsRepository(this) }

    /** Modèles téléchargés sur l'appareil. */
    val modelStore: ModelStore by lazy { ModelStore(this) }

    /** Catalogue partagé des modèles. */
    val modelCatalog: ModelCatalogRepository by lazy { ModelCatalogRepository(this) }

    /** Mises à jour de l'APK. */
    val updates: UpdateFeature by lazy { createUpdateFeature(this, settingsRepository, transferScope) }

    /** Appariement d'appareil. */
    val enrollment: EnrollmentManager by lazy { EnrollmentManager(this, settingsRepository) }

    /**
     * Reading this also creates settings, model store and catalog if not yet built; banc and chat
     * both depend on it.
     */
    val controller: NodeController by lazy {
        NodeController(this, settingsRepository, modelStore, modelCatalog)
    }

    /** Historique des bancs d'essai. */
    val bancResultats: BancResultatsStore by lazy { BancResultatsStore(this) }

    /** Banc d'essai « Modèles ». */
    val banc: BancModeles by lazy { BancModeles(controller, modelStore, bancResultats, settingsRepository) }

    /** Conversations du chat local. */
    val conversationStore: ConversationStore by lazy { ConversationStore(this) }

    /** Moteur du chat. */
    val chat: ChatEngine by lazy {
        // ChatMedia is built only here, so the chat engine holds the sole instance.
        ChatEngine(
            controller, settingsRepository, modelStore, conversationStore,
            ChatMedia(this, controller, settingsRepository, modelCatalog),
        )
    }

    override fun onCreate() {
        // Premier de tous : les crashs survenant ensuite doivent être enregistrés.
        CrashRecorder.install(this)
        // Runs after the crash recorder is installed, so crashes during platform setup are
        // recorded too.
        super.onCreate()
        // Runs on transferScope (IO); the device label is the maker and model separated by one
        // space.
        Temoin.demarrer(
            transferScope,
            "${Build.MANUFACTURER} ${Build.MODEL}",
            BuildConfig.VERSION_NAME,
        )
        // Le mode témoin suit son réglage.
        transferScope.launch { settingsRepository.settings.collect { Temoin.actif = it.temoin } }
    }
}
