package space.lorleno.clusternode.chat

import java.util.UUID
import space.lorleno.clusternode.node.NodeEvent
import space.lorleno.clusternode.protocol.JobParams

/**
 * Génération sur le moteur local.
 * Charge le modèle s'il ne l'est pas ; un échec de chargement clôture le tour et s'arrête là.
 * Streaming token-par-token via le callback de génération.
 */
private class LocalGenerationTask(
    private val chat: ChatEngine,
    private val route: Routage.Local,
) {

    suspend operator fun invoke() {
        // Reload when the route requires it or another model is loaded; a failed load closes the
        // turn and stops before any generation.
        if (route.chargementRequis || chat.controller.engine.loadedModelId != route.model) {
            chat._ui.value = chat._ui.value.copy(phase = "Chargement de ${route.model}…")
            if (!chat.controller.loadModel(route.model)) {
                chat.journal(NodeEvent.Level.ERROR, "Conversation locale : ${route.model} n’a pas pu être chargé")
                chat.cloturer(false, "Le modèle ${route.model} n’a pas pu être chargé.", route)
                return
            }
        }
        // Clear the loading status so no stale phase shows once streaming starts.
        chat._ui.value = chat._ui.value.copy(phase = null)

        // Lecture d'images : si une image est jointe, le projecteur doit être prêt avant de générer.
        val invite = chat.invitePourLeModele()
        if (invite.images.isNotEmpty()) {
            chat._ui.value = chat._ui.value.copy(phase = "Lecture de l’image…")
            // Without the projector the turn is closed rather than generated without the attached
            // images.
            if (chat.controller.ensureProjector(route.model).isFailure) {
                chat.cloturer(false, "La lecture d’images n’a pas pu démarrer sur cet appareil.", route)
                return
            }
            chat.journal(NodeEvent.Level.INFO, "Conversation locale : ${invite.images.size} image(s) jointe(s)")
        }

        // Each chunk is appended and counted as one token, whatever its length.
        val resultat = chat.controller.engine.generate(invite.messages, JobParams(0.7f, chat.plafondPourCetAppareil()), images = invite.images) { chunk ->
            chat._ui.value = chat._ui.value.copy(streaming = chat._ui.value.streaming + chunk, streamTokens = chat._ui.value.streamTokens + 1, phase = null)
        }
        // A tokensPerSec of zero or less is stored as null and left out of the log; failures fall
        // back to a generic message.
        resultat.fold(
            onSuccess = { o ->
                chat.ajouter(ChatTurn(UUID.randomUUID().toString(), TurnRole.ASSISTANT, o.content, System.currentTimeMillis(), TurnRoute.LOCAL, route.model, o.completionTokens, o.tokensPerSec.takeIf { it > 0 }))
                chat.journal(NodeEvent.Level.INFO, "Conversation locale terminée : ${o.completionTokens} tokens" + (o.tokensPerSec.takeIf { it > 0 }?.let { ", %.1f tok/s".format(it) } ?: ""))
                chat.reinitialiser()
            },
            onFailure = { e ->
                chat.journal(NodeEvent.Level.ERROR, "Génération locale échouée : ${e.message ?: e::class.simpleName}")
                chat.cloturer(false, e.message ?: "Génération impossible.", route)
            },
        )
    }
}
