package space.lorleno.clusternode.chat

/** Rôle d'un message du dossier de conversation. */
enum class TurnRole { USER, ASSISTANT }
