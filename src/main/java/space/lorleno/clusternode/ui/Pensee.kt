package space.lorleno.clusternode.ui

/** Une pensée affichée ; la réflexion peut être absente. */
data class Pensee(
    /** La réflexion, éventuellement absente. */
    val reflexion: String?,
    /** La réponse. */
    val reponse: String,
)
