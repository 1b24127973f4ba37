package space.lorleno.clusternode

/** Enrôle l'appareil à partir du corps donné. */
suspend fun enrollDevice(app: ClusterNodeApp, corps: String) {
    // corps is not checked here, so an empty string goes straight to enroller.
    app.enrollment.enroller(corps)
}
