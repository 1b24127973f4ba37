package space.lorleno.clusternode.ui.theme

import androidx.compose.ui.unit.dp

/**
 * # Tailles d'écran et d'indicateur
 *
 * ## Rôle
 * Les dimensions qui se répètent à l'écran.
 */
object Taille {
    val chevron = 16.dp

    val icone = 22.dp

    val cible = 48.dp

    /**
     * Same 56dp as rangee, but kept separate so either can change alone.
     */
    val bouton = 56.dp

    val rangee = 56.dp
}
