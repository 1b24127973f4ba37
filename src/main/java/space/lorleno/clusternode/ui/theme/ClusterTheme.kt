package space.lorleno.clusternode.ui.theme

import androidx.compose.runtime.Composable

/**
 * Point d'entrée des tokens depuis un composable : les couleurs viennent d'un
 * CompositionLocal.
 *
 * <h2>Usage</h2>
 * <pre>
 *   ClusterTheme.colors.accent
 * </pre>
 */
object ClusterTheme {
    val colors: ClusterColors
        @Composable get() = LocalClusterColors.current
}
