package space.lorleno.clusternode.ui

/** Une destination de la barre d'onglets. */
data class Onglet(
    /** Le libellé affiché. */
    val libelle: String,
    /** Le pictogramme de la destination, indépendant du libellé. */
    val icone: NavIcon,
    /** Pastille en coin du pictogramme. */
    val pastille: Boolean = false,
)
