package space.lorleno.clusternode.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Palette sémantique de l'application.
 */
data class ClusterColors(
    val auTravail: Color,
    val enLigne: Color,
    val endormi: Color,
    val enRetrait: Color,
    val erreur: Color,
    val surface2: Color,
    val surface3: Color,
    val pointGrille: Color,
    val bordure: Color,
    val bordureVive: Color,
    val texte3: Color,

    /* Interactifs. */
    val accent: Color,
    val accentRemplissage: Color,
    val focus: Color,
)
