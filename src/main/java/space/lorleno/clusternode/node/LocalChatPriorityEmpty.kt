package space.lorleno.clusternode.node

// Rappel volontairement vide : le texte reçu est ignoré.
internal suspend fun NodeController.onLocalChatPriority(jeton: String) {
}
