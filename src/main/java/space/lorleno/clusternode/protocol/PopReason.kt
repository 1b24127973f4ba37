package space.lorleno.clusternode.protocol

/**
 * Motifs normalisés de non-éligibilité d'un nœud à recevoir une
 * inférence.
 */
object PopReason {
    /** Libellé lisible d'un motif ; un motif inconnu est rendu tel quel. */
    fun humanReadable(reason: String?): String = when (reason) {
        "paused" -> "Nœud en pause"
        "battery_low" -> "Batterie trop basse"
        "thermal" -> "Téléphone trop chaud"
        "network_policy" -> "Réseau non autorisé"
        "model_unavailable" -> "Modèle demandé indisponible"
        "no_work" -> "Aucun travail en attente"
        // A null reason shows as a dash instead of a label; an empty string falls through to else
        // and stays empty.
        null -> "—"
        else -> reason
    }
}
