package space.lorleno.clusternode.node

/**
 * Le rattrapage : suit le débit des sessions du modèle chargé et rend un verdict lorsque
 * les trois dernières observations retenues sont toutes sous le plancher.
 *
 * Une session n'est retenue que si elle est assez longue pour que son débit soit mesuré
 * et non le produit d'une réponse trop courte, et si elle s'est terminée normalement.
 *
 * Changer de modèle repart d'une page blanche : les débits d'un modèle ne disent rien
 * d'un autre.
 *
 * La décision ne dépend que des trois dernières observations du modèle suivi. Un même
 * modèle n'est jugé qu'une fois.
 */
class RattrapageDebit(
    /** Plancher de débit (tok/s) sous lequel une observation compte contre le modèle. */
    val plancher: Double,
) {
    /**
     * Guards suivi, observations and dejaJuges; every read and write of them goes through it.
     */
    private val lock = Any()

    /** Modèle dont les observations vivent ; tout changement repart d'une page blanche. */
    private var suivi: String? = null

    /** Les débits observés du modèle suivi, les plus vieux en tête. */
    private val observations = ArrayDeque<Double>()

    /** Modèles déjà jugés : un modèle ne reçoit qu'un seul verdict. */
    private val dejaJuges = mutableSetOf<String>()

    companion object {
        /** Nombre de réponses consécutives retenues pour juger un modèle. */
        const val REPONSES_REQUISES = 3

        /** Nombre de jetons en deçà duquel une session ne dit rien du débit soutenu. */
        const val TOKENS_MINIMUM = 24

        /** Seules les fins nominales entrent dans la mesure. */
        val FINS_RETENUES = setOf("stop", "length")
    }

    /** Observations retenues pour le modèle suivi. */
    fun observationsCourantes(): List<Double> = synchronized(lock) { observations.toList() }

    /** Efface le suivi et les observations en cours. Les jugements déjà rendus sont conservés. */
    fun oublier() {
        synchronized(lock) {
            suivi = null
            observations.clear()
        }
    }

    /**
     * Retient une observation. Livre un verdict si elle complète un triptyque jamais jugé
     * dont tous les débits sont sous le plancher.
     *
     * @return le verdict, ou null si le triptyque n'est pas complet, s'il a déjà été jugé,
     *   si l'un de ses débits atteint le plancher, ou si l'observation n'est pas retenue
     *   (réponse trop courte, débit nul, session mal terminée, modèle vide).
     */
    fun noter(
        modelId: String,
        tokPerSec: Double,
        tokens: Int,
        finishReason: String,
    ): VerdictRattrapage? = synchronized(lock) {
        // Checked first, so a blank id never reaches the window or dejaJuges.
        if (modelId.isBlank()) return null
        // Un modèle déjà jugé ne reçoit pas de second verdict.
        if (modelId in dejaJuges) return null

        // Une réponse sous le seuil ne dit rien du débit soutenu du modèle.
        if (tokens < TOKENS_MINIMUM) return null
        if (tokPerSec <= 0) return null
        // Une session qui ne s'est pas terminée normalement n'est pas retenue : elle
        // n'entre pas dans la trace, et les observations d'avant ne sont pas effacées.
        if (finishReason !in FINS_RETENUES) return null

        // Changement de modèle : la trace repart à zéro. Les débits de l'ancien modèle
        // ne disent rien du nouveau.
        if (suivi != modelId) {
            suivi = modelId
            observations.clear()
        }
        observations.addLast(tokPerSec)
        // Keeps a sliding window of the last three rates: with 5, 4, 3 held, noting 2 leaves 4, 3,
        // 2.
        while (observations.size > REPONSES_REQUISES) observations.removeFirst()
        if (observations.size < REPONSES_REQUISES) return null
        // One rate at or above the floor blocks the verdict until three later low rates push it
        // out of the window.
        if (observations.any { it >= plancher }) return null

        dejaJuges += modelId
        // Copied before the clear below, so the verdict keeps the three rates.
        val triptyque = observations.toList()
        // Le triptyque a rendu son verdict : il est consommé.
        observations.clear()
        // With no tracked model, the next retained observation from any model starts a fresh
        // window.
        suivi = null
        VerdictRattrapage(modelId, triptyque, plancher)
    }
}
