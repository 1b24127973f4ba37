package space.lorleno.clusternode.chat

/** Trajet effectif d'un message. */
enum class TurnRoute { LOCAL, PARC }
