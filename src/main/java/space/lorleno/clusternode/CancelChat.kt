package space.lorleno.clusternode

/** Annule l'inférence en cours. */
internal suspend fun cancelChat(app: ClusterNodeApp) {
    // Suspends until app.chat.annuler returns; the conversation itself is left in place.
    app.chat.annuler()
}
