package space.lorleno.clusternode.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import java.io.File
import space.lorleno.clusternode.chat.ChatTurn
import space.lorleno.clusternode.chat.ChatUiState
import space.lorleno.clusternode.chat.TurnRole
import space.lorleno.clusternode.chat.TurnRoute
import space.lorleno.clusternode.ui.theme.ClusterTheme
import space.lorleno.clusternode.ui.theme.ClusterType
import space.lorleno.clusternode.ui.theme.Espace

@Composable
private fun Accueil() {
    Column(
        margePage(Modifier.fillMaxSize()).padding(top = Espace.chapitre),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            "Pose une question.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = ClusterType.titre,
        )
    }
}

@Composable
private fun Tour(
    tour: ChatTurn,
    etat: ChatUiState,
    fichier: (String) -> File,
    onMieuxRepondre: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    if (tour.role == TurnRole.USER) {
        // User turns are drawn as a question, with each image name turned into a file by
        // `fichier`.
        Question(tour.text, tour.images.map(fichier), modifier)
        return
    }

    // An error replaces the turn text and gets no "Mieux répondre" line.
    tour.error?.let {
        Reponse(texte = it, pied = pied(tour, etat), modifier = modifier, enErreur = true)
        return
    }

    val offre = ligneMieux(tour, etat)
    val structure = separerReflexion(tour.text)

    Column(modifier.fillMaxWidth(), horizontalAlignment = Alignment.Start) {
        structure.reflexion?.let {
            Reflexion(
                texte = sansMarkdown(it),
                enCours = false,
                avantReponse = structure.reponse.isBlank(),
            )
        }

        // A reflection with a blank answer means the budget ran out, so a warning replaces the
        // answer. When there is no reflection, the other branch shows the raw text instead.
        if (structure.reponse.isBlank() && structure.reflexion != null) {
            // Tout le budget est parti à réfléchir : aucune réponse n'a été produite.
            Text(
                "Coupé avant la réponse : tout son budget est passé à réfléchir.",
                modifier = Modifier.padding(top = Espace.page),
                color = ClusterTheme.colors.erreur,
                style = ClusterType.corps,
            )
            pied(tour, etat)?.let {
                Text(
                    text = it,
                    modifier = Modifier.padding(top = Espace.bloc),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = ClusterType.meta,
                )
            }
        } else {
            // With no reflection and a blank answer, this falls back to the full turn text.
            Reponse(
                texte = sansMarkdown(structure.reponse.ifBlank { tour.text }),
                pied = pied(tour, etat),
                mieux = offre,
                surMieux = { onMieuxRepondre(tour.id) },
                modifier = if (structure.reflexion != null) Modifier.padding(top = Espace.page) else Modifier,
            )
        }
    }
}

/** La ligne « Mieux répondre » d'un tour, ou `null` quand on n'offre rien. */
private fun ligneMieux(tour: ChatTurn, etat: ChatUiState): LigneMieux? {
    // Without a best model there is no offer line at all, not even an inactive one.
    val grand = etat.meilleur ?: return null
    if (tour.role != TurnRole.ASSISTANT) return null
    if (tour.error != null || tour.canceled) return null
    if (tour.text.isBlank() || tour.route != TurnRoute.LOCAL) return null
    if (tour.model == grand.id) return null // le tour vient déjà du meilleur modèle
    // Busy is checked before low battery, so while a request is running the label never mentions
    // recharging.
    if (etat.busy || etat.mieuxEnCours) {
        // Occupé : l'offre reste affichée mais inactive.
        return LigneMieux("Mieux répondre", actif = false)
    }
    // Batterie basse : l'offre reste affichée mais inactive.
    if (etat.batterieBasse) return LigneMieux("Mieux répondre · à recharger", actif = false)
    // When the best model isn't present, its size is shown but the offer stays active.
    if (!grand.present) return LigneMieux("Mieux répondre · ${go(grand.octets)}", actif = true)
    return LigneMieux("Mieux répondre", actif = true)
}
