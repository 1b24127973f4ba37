/*
 * Shows the screen that runs a quality battery against the loaded model and reports the outcome.
 * The incoming EtatQualite picks one of four panels: idle, running, finished or failed. Every
 * action is handed back to the caller through callbacks, apart from the resend action, which the
 * finished state carries itself. So the screen keeps no state of its own beyond its scroll
 * position. The header, the intro text and the back button at the bottom appear whatever the
 * state.
 */
package space.lorleno.clusternode.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import java.util.Locale
import space.lorleno.clusternode.node.BatterieQualite
import space.lorleno.clusternode.node.Controle
import space.lorleno.clusternode.node.EnvoiReleve
import space.lorleno.clusternode.node.EtatQualite
import space.lorleno.clusternode.node.LigneQualite
import space.lorleno.clusternode.ui.theme.ClusterTheme
import space.lorleno.clusternode.ui.theme.ClusterType
import space.lorleno.clusternode.ui.theme.Espace

@Composable
fun EcranEvaluation(
    etat: EtatQualite,
    modeleCharge: String?,
    onEvaluer: () -> Unit,
    onArreter: () -> Unit,
    onPartager: (String) -> Unit,
    onFermer: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .margePage(),
    ) {
        Spacer(Modifier.padding(top = Espace.page))
        Retour(onFermer)
        Spacer(Modifier.padding(top = Espace.bloc))
        Etiquette("Évaluer ce modèle")
        Text(
            text = "La batterie pose ${BatterieQualite.questions.size} questions courtes au modèle " +
                "chargé, une par une. Rien de tout cela n’entre dans la conversation. Le relevé " +
                "complet reste dans un fichier sur l’appareil, et part sur le serveur du projet.",
            modifier = Modifier.padding(top = Espace.bloc),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = ClusterType.corps,
        )
        Filet(Modifier.padding(top = Espace.page))
        Spacer(Modifier.padding(top = Espace.page))

        // Only the middle panel changes with the state, and the "Revenir aux réglages" button
        // after it is drawn in every case.
        when (etat) {
            is EtatQualite.Repos -> Repos(modeleCharge, onEvaluer)
            is EtatQualite.EnCours -> EnCoursDePassage(etat, onArreter)
            is EtatQualite.Fini -> Verdict(etat, onEvaluer, onPartager)
            is EtatQualite.Echec -> Echec(etat, onEvaluer)
        }

        BoutonCreux(
            texte = "Revenir aux réglages",
            onClick = onFermer,
            modifier = Modifier.padding(top = Espace.section, bottom = Espace.section),
        )
    }
}

@Composable
private fun Repos(modeleCharge: String?, onLancer: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(Espace.bloc)) {
        LigneFait(
            "Modèle",
            modeleCharge ?: "—",
            attenue = modeleCharge == null,
        )
        LigneFait("Questions", BatterieQualite.questions.size.toString())
        LigneFait(
            "Vérifiées d’office",
            BatterieQualite.questions.count { it.controle != Controle.LECTURE }.toString(),
        )
    }
    Bouton(
        texte = "Évaluer ce modèle",
        onClick = onLancer,
        modifier = Modifier.padding(top = Espace.page),
        actif = modeleCharge != null,
    )
}

@Composable
private fun EnCoursDePassage(cours: EtatQualite.EnCours, onArreter: () -> Unit) {
    // index and total are shown exactly as the state provides them, with no offset added here.
    EnCours("Question ${cours.index} sur ${cours.total}")
    Text(
        text = cours.question.ifBlank { "Chargement du modèle…" },
        modifier = Modifier.padding(top = Espace.bloc),
        color = MaterialTheme.colorScheme.onSurface,
        style = ClusterType.corps,
    )
    BoutonCreux(
        texte = "Arrêter",
        onClick = onArreter,
        modifier = Modifier.padding(top = Espace.page),
    )
}

@Composable
private fun Verdict(fini: EtatQualite.Fini, onRecommencer: () -> Unit, onPartager: (String) -> Unit) {
    val rapport = fini.rapport
    Column(verticalArrangement = Arrangement.spacedBy(Espace.bloc)) {
        // The score counts only the checkable questions, so verifiables can be lower than the
        // total number of questions.
        LigneFait("Réponses justes", "${rapport.correctes} / ${rapport.verifiables}")
        LigneFait(
            "Vitesse moyenne",
            String.format(Locale.FRANCE, "%.1f jetons/s", rapport.tokPerSecMoyen),
        )
        LigneFait("Durée", duree(rapport.dureeTotaleMs))
        LigneFait("Modèle", rapport.modele)
        // Only the file name after the last slash is shown. A path with no slash is shown whole.
        LigneFait("Relevé", fini.fichier.substringAfterLast('/'))
    }
    Spacer(Modifier.padding(top = Espace.page))
    Envoi(fini.envoi)
    // The label follows the upload state. Inactif and EnCours share the same wording.
    Bouton(
        texte = when (fini.envoi) {
            is EnvoiReleve.EnCours -> "Envoyer le relevé"
            is EnvoiReleve.Envoye -> "Renvoyer le relevé"
            is EnvoiReleve.Echoue -> "Réessayer l’envoi"
            is EnvoiReleve.Inactif -> "Envoyer le relevé"
        },
        onClick = fini.renvoyer,
        modifier = Modifier.padding(top = Espace.bloc),
        actif = fini.envoi !is EnvoiReleve.EnCours,
    )
    BoutonCreux(
        texte = "Partager par une autre app",
        onClick = { onPartager(fini.fichier) },
        modifier = Modifier.padding(top = Espace.bloc),
    )
    Filet(Modifier.padding(top = Espace.page))
    Spacer(Modifier.padding(top = Espace.page))
    Etiquette("Question par question")
    Spacer(Modifier.padding(top = Espace.bloc))
    Column(verticalArrangement = Arrangement.spacedBy(Espace.bloc)) {
        for (ligne in rapport.lignes) {
            LigneResultat(ligne)
        }
    }
    BoutonCreux(
        texte = "Recommencer",
        onClick = onRecommencer,
        modifier = Modifier.padding(top = Espace.page),
    )
}

@Composable
private fun Envoi(releve: EnvoiReleve) {
    Column {
        LigneFait(
            if (releve is EnvoiReleve.Envoye) "Reçu par le serveur" else "Envoi au serveur",
            when (releve) {
                is EnvoiReleve.Inactif -> "pas encore"
                is EnvoiReleve.EnCours -> "en cours…"
                is EnvoiReleve.Envoye -> "reçu"
                is EnvoiReleve.Echoue -> "impossible"
            },
            attenue = releve is EnvoiReleve.Inactif || releve is EnvoiReleve.EnCours,
        )
        // Only a failed upload shows its reason, in the error colour.
        if (releve is EnvoiReleve.Echoue) {
            Text(
                text = releve.raison,
                modifier = Modifier.padding(top = Espace.serre),
                color = ClusterTheme.colors.erreur,
                style = ClusterType.corps,
            )
        }
    }
}

@Composable
private fun LigneResultat(ligne: LigneQualite) {
    LigneFait(
        libelle = ligne.id,
        valeur = when {
            // The order of checks matters: an error wins over correct, and a null correct with no
            // error means the answer must be read by hand.
            ligne.erreur != null -> "échec"
            ligne.correct == true -> "juste"
            ligne.correct == false -> "faux"
            else -> "à lire"
        },
        attenue = ligne.correct == null,
    )
}

@Composable
private fun Echec(echec: EtatQualite.Echec, onRecommencer: () -> Unit) {
    Text(
        text = echec.raison,
        color = MaterialTheme.colorScheme.onSurface,
        style = ClusterType.corps,
    )
    BoutonCreux(
        texte = "Réessayer",
        onClick = onRecommencer,
        modifier = Modifier.padding(top = Espace.page),
    )
}

/**
 * Integer division drops any leftover milliseconds. 125400 ms gives 125 s, shown as "2 min 5 s",
 * and 59999 ms gives "59 s". Minutes are never folded into hours.
 */
private fun duree(ms: Long): String {
    val secondes = ms / 1000
    return if (secondes >= 60) "${secondes / 60} min ${secondes % 60} s" else "$secondes s"
}
