package space.lorleno.clusternode.chat

/**
 * Immutable chat screen state. Every field has a default, so ChatUiState() is the idle state
 * before loading, with no turns and nothing pending. Since every field is a val, any change means
 * a new instance, usually through copy().
 */
data class ChatUiState(
    val turns: List<ChatTurn> = emptyList(),
    val busy: Boolean = false,
    val streaming: String = "",
    val streamTokens: Int = 0,                 // tokens de la réponse en cours
    val startedAt: Long = 0,
    val route: TurnRoute? = null,              // décision du tour en cours
    val note: String? = null,                  // message éphémère (snackbar)
    val confirmation: Routage.Parc? = null,    // parc en attente de confirmation
    val loaded: Boolean = false,
    /** Modèle configuré localement. */
    val rapide: String? = null,
    /** Modèle plus grand recommandé pour cet appareil, s'il y en a un. */
    val meilleur: ModeleMeilleur? = null,
    /** Le rapide choisi EST déjà le meilleur : ne pas proposer une montée. */
    val surLeMeilleur: Boolean = false,
    /** Batterie basse. */
    val batterieBasse: Boolean = false,
    /** La mise à niveau en arrière-plan est en cours. */
    val mieuxEnCours: Boolean = false,
    val mieuxTelechargement: TelechargementMieux? = null,
    /** Raison d'un refus d'amorcer une mise à niveau. */
    val mieuxRefus: String? = null,
    /** Gros modèle dont le téléchargement demande une confirmation réseau. */
    val confirmationReseau: ModeleMeilleur? = null,
    /** Cible forcée par l'utilisateur (ancien écran de conversation). */
    val choice: RouteChoice = RouteChoice.AUTO,
)
