package space.lorleno.clusternode.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import space.lorleno.clusternode.ui.theme.ClusterType

// Title shown inside the band while the join request is pending.
internal object `ComposableSingletons$EcranRejoindreKt` {
    /**
     * Built once and reused, so recomposing the pending band never allocates a new title lambda.
     */
    internal val `lambda-1`: @Composable ColumnScope.() -> Unit = @Composable {
        val titre = ClusterType.titre
        Text(
          text = "On demande au parc…", color = MaterialTheme.colorScheme.onSurface, style = titre)
    }
}
