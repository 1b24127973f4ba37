package space.lorleno.clusternode.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import java.io.File
import space.lorleno.clusternode.ui.theme.ClusterTheme
import space.lorleno.clusternode.ui.theme.ClusterType
import space.lorleno.clusternode.ui.theme.Espace
import space.lorleno.clusternode.ui.theme.Rayon

// Question lays out the photos sent and, when the text is not blank, the bubble with the text.
// Bulle draws the text inside a rounded, surface-coloured bubble aligned to the end.
@Composable
private fun Bulle(texte: String) {
    // The bubble is capped at 85% of the row width, so long text wraps before it reaches the far
    // edge. CenterEnd keeps short text pinned to the end.
    Box(
        modifier = Modifier.fillMaxWidth(fraction = 0.85f),
        contentAlignment = Alignment.CenterEnd,
    ) {
        // Clip comes before background so the colour follows the rounded corners. Padding comes
        // last so it sits inside the coloured area.
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(Rayon.bulle))
                .background(ClusterTheme.colors.surface2)
                .padding(horizontal = Espace.page, vertical = Espace.bloc),
        ) {
            Text(
                text = texte,
                color = MaterialTheme.colorScheme.onSurface,
                style = ClusterType.corps,
            )
        }
    }
}

@Composable
private fun Question(texte: String, photos: List<File>, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(Espace.serre),
        horizontalAlignment = Alignment.End,
    ) {
        // Photos keep list order and sit above the text.
        photos.forEach { PhotoEnvoyee(it) }
        // Empty or whitespace-only text shows no bubble, leaving only the photos.
        if (texte.isNotBlank()) {
            Bulle(texte)
        }
    }
}
