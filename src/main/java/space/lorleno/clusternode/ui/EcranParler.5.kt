package space.lorleno.clusternode.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import space.lorleno.clusternode.ui.theme.ClusterType
import space.lorleno.clusternode.ui.theme.Espace

/**
 * The open state survives recomposition and recreation, so dejaReflechi only sets its first value;
 * later changes to it do not reopen or close the panel.
 */
@Composable
private fun Reflexion(
    texte: String,
    enCours: Boolean,
    dejaReflechi: Boolean,
) {
    // « Il réfléchit » tant que la réponse n'a pas commencé ; « Sa réflexion » une fois la réponse écrite.
    var ouverte by rememberSaveable { mutableStateOf(dejaReflechi) }
    // Couleur discrète commune au chevron et aux textes.
    val encre = MaterialTheme.colorScheme.onSurfaceVariant
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Tapping anywhere on the header row toggles the panel, with no ripple.
        Row(
            modifier = clickableSansRipple(Modifier.fillMaxWidth()) { ouverte = !ouverte },
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Chevron(ouverte = ouverte, encre = encre)
            Spacer(Modifier.width(Espace.serre))
            Text(
                text = if (enCours) "Il réfléchit" else "Sa réflexion",
                color = encre,
                style = ClusterType.etiquette,
            )
        }
        if (ouverte) {
            // Déplié : un filet vertical puis le texte de la réflexion.
            Row(
                modifier = Modifier.padding(top = Espace.bloc).height(IntrinsicSize.Min),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.Start,
            ) {
                // The row above is held to its minimum intrinsic height, so the rule gets a
                // bounded height set by the text beside it.
                FiletVertical()
                Text(
                    text = texte,
                    modifier = Modifier.padding(start = Espace.bloc),
                    color = encre,
                    // Interligne de 24 sp.
                    style = ClusterType.corps.copy(lineHeight = 24.sp),
                )
            }
        }
    }
}

@Composable
internal fun EnTrainDEcrire(partiel: String) {
    val pensee = separerReflexion(partiel)
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // D'abord sa réflexion, dépliée d'emblée.
        val reflexion = pensee.reflexion
        // When there is no reflection and the answer is still blank, nothing is drawn at all.
        if (reflexion != null) {
            // enCours stays true while the answer is blank or whitespace only, so the label
            // switches to "Sa réflexion" only once real answer text arrives.
            Reflexion(texte = sansMarkdown(reflexion), enCours = pensee.reponse.isBlank(), dejaReflechi = true)
        }
        // Puis sa réponse, décalée sous la réflexion s'il y en a une.
        if (pensee.reponse.isNotBlank()) {
            // The top gap applies only when a reflection sits above; otherwise the answer starts
            // flush.
            val espace = if (pensee.reflexion != null) Modifier.padding(top = Espace.page) else Modifier
            Reponse(
                sansMarkdown(pensee.reponse),
                null,
                modifier = espace,
            )
        }
    }
}
