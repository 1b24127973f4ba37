package space.lorleno.clusternode.ui

import androidx.compose.runtime.Composable

/**
 * Shows the EnCours composable with a fixed measuring label.
 */
private val EcranElementsLambda2: @Composable () -> Unit = { EnCours("Mesure en cours") }
