/*
 * Holds seven fixed spacing constants in dp, strictly increasing from 4 to 64, from fin to
 * chapitre.
 */
package space.lorleno.clusternode.ui.theme

import androidx.compose.ui.unit.dp

/**
 * # Échelle d'espacements
 *
 * ## Rôle
 * Sept paliers d'espacement.
 */
object Espace {
    val fin      = 4.dp

    val serre    = 8.dp

    val bloc     = 12.dp

    val page     = 20.dp

    val section  = 32.dp

    val souffle  = 48.dp

    val chapitre = 64.dp
}
