package space.lorleno.clusternode.ui

/**
 * État de la dictée dans le composeur : à l'écoute ou en écriture.
 * Porte les niveaux du moment.
 */
sealed interface Dictee {
    /**
     * Both states carry levels, so callers can read them without matching on the state.
     */
    val niveaux: List<Float>

    data class Ecoute(override val niveaux: List<Float>) : Dictee

    data class Ecrit(override val niveaux: List<Float>) : Dictee
}
