package space.lorleno.clusternode.chat

/** Décision de routage. */
sealed interface Routage {
    /** Exécution en local. */
    data class Local(val model: String, val chargementRequis: Boolean) : Routage

    /** Le parc prend le relais. */
    data class Parc(val raison: String, val prive: Boolean, val model: String) : Routage

    /** Aucun backend possible. */
    data class Impossible(val raison: String, val action: String?) : Routage
}
