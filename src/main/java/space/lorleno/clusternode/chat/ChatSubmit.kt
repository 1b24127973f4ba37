package space.lorleno.clusternode.chat

import android.net.Uri
import java.util.UUID
import space.lorleno.clusternode.node.NodeEvent

/**
 * La porte d'entrée d'un envoi utilisateur : importe d'abord les images
 * jointes, route ensuite, puis engage la voie retenue. `internal` : surface
 * moteur (cf. [ChatEngine]).
 */
internal suspend fun ChatEngine.submit(images: List<Uri>, propre: String) {
    // Images are imported before routing so the router is told whether any piece actually came
    // through. With no images, the import is skipped.
    val pieces = if (images.isEmpty()) emptyList()
    else media.importImages(images).getOrElse {
        // Échec d'import ⇒ tour d'erreur, l'envoi n'est pas rejoué.
        journal(NodeEvent.Level.WARN, "Image illisible, message non envoyé")
        // On import failure, the user turn is shown without pieces and followed by an assistant
        // turn carrying only the error.
        ajouter(tourUtilisateur(propre))
        ajouter(
            ChatTurn(
                id = UUID.randomUUID().toString(),
                role = TurnRole.ASSISTANT,
                text = "",
                createdAtEpochMs = System.currentTimeMillis(),
                erreur = "Cette image n’a pas pu être lue.",
            ),
        )
        // Return before routing, so nothing is sent or retried.
        return
    }
    val aDesImages = pieces.isNotEmpty()

    when (val v = router(propre, aDesImages)) {
        is Routage.Local -> lancer(propre, v, images = pieces)
        is Routage.Parc -> {
            journal(NodeEvent.Level.INFO, "Sortie vers le parc proposée (${v.raison}) — en attente du geste")
            // The fleet route adds no turn yet. The text waits in enAttente until the user acts.
            enAttente = propre
            _ui.value = _ui.value.copy(parc = v)
        }
        is Routage.Impossible -> {
            journal(NodeEvent.Level.WARN, "Conversation impossible : ${v.raison}")
            // The error route keeps the imported pieces on the user turn.
            ajouter(tourUtilisateur(propre, pieces)) // l'image reste visible sous la bulle
            ajouter(
                ChatTurn(
                    id = UUID.randomUUID().toString(),
                    role = TurnRole.ASSISTANT,
                    text = "",
                    createdAtEpochMs = System.currentTimeMillis(),
                    erreur = v.raison,
                ),
            )
        }
    }
}
