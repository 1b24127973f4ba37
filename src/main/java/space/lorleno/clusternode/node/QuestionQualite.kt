package space.lorleno.clusternode.node

/**
 * Question de la batterie de qualité.
 *
 * @param id identifiant de la question
 * @param intitule libellé court pour l'écran
 * @param teste compétence exercée
 * @param controle façon de juger la réponse
 * @param attendus termes dont la présence est attendue
 * @param plafondMots nombre de mots maximal de la réponse
 * @param maxTokens plafond de génération
 */
data class QuestionQualite(
    val id: String,
    val intitule: String,
    val teste: String,
    val controle: Controle,
    val attendus: List<String> = emptyList(),
    val plafondMots: Int = 0,
    val maxTokens: Int = 120,
)
