package space.lorleno.clusternode

/** Efface la conversation. */
internal suspend fun clearChat(app: ClusterNodeApp) {
    // Suspends until app.chat.effacer returns; it does not call annuler first.
    app.chat.effacer()
}
