/*
 * Renders the join or invite enrollment screen entirely from what the caller passes in, and
 * remembers nothing except the scroll position. A fixed header comes first, then the EnrollState
 * picks one of three bodies: a success band, a pending band, or the code-entry form, which also
 * shows the failure message when the state is Echec. User actions leave only through the
 * callbacks. The current code, once complete according to EnrollCode, enables the join button and,
 * on the inviting side, the share action.
 */
package space.lorleno.clusternode.ui

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import space.lorleno.clusternode.enroll.EnrollCode
import space.lorleno.clusternode.enroll.EnrollState
import space.lorleno.clusternode.ui.theme.ClusterTheme
import space.lorleno.clusternode.ui.theme.ClusterType
import space.lorleno.clusternode.ui.theme.Espace

/**
 * Enroll-code screen. Lets a phone join the cluster with an invite code, or lets a phone invite
 * another one by sharing its code.
 *
 *   - JOIN:   the code is typed in (or scanned) and validated.
 *   - INVITE: same form, plus a button to share the code as a link once it is complete.
 *   - JOINED: the ending screen once enrollment succeeded.
 */
@Composable
fun EcranRejoindre(
    etat: EnrollState,
    code: String,
    inviter: Boolean,
    texte: String?,
    onCode: (String) -> Unit,
    onValider: () -> Unit,
    onScanner: () -> Unit,
    onFermer: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // LocalContext.current can only be read during composition, so it is captured here for the
    // share button's click lambda, which runs later, outside composition, and needs a context to
    // start the chooser activity.
    val context = LocalContext.current
    Column(
        modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .verticalScroll(rememberScrollState()),
    ) {
        // The header text depends only on inviter, texte and whether the state is Reussi, so it
        // stays the same across the pending, failed and entry states.
        Column(margePage(Modifier).padding(top = Espace.page)) {
            Retour(onFermer)
            Spacer(Modifier.padding(top = Espace.bloc))
            Etiquette(if (inviter) "Inviter" else "Rejoindre")
            // For example, with texte = "X", etat = Reussi and inviter = true, the subtitle is
            // "Ajouter un téléphone à ton parc.", not "X". With any other state it would be "X".
            Text(
                // A custom subtitle is ignored once the phone has joined.
                if (texte != null && etat !is EnrollState.Reussi) texte
                else if (inviter) "Ajouter un téléphone à ton parc." else "Ce téléphone peut aussi travailler pour les autres.",
                Modifier.padding(top = Espace.section),
                style = ClusterType.sousTitre,
                color = MaterialTheme.colorScheme.onSurface,
            )
            Text(
                if (inviter)
                    "Donne ce code à l’autre téléphone. Il rejoint le parc sans que personne n’ait à taper d’adresse."
                else
                    "Quelques téléphones qui se rendent service. Le tien répond la nuit, branché, jamais quand tu t’en sers.",
                Modifier.padding(top = Espace.page),
                style = ClusterType.corps,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

        // Any state that is neither Reussi nor EnCours, Echec included, falls to the else branch,
        // so the code form stays available for another attempt after a failure.
        when (etat) {
            is EnrollState.Reussi -> Bande(false, Modifier.padding(top = Espace.section)) {
                // When the success state carries no nom, a generic sentence is used instead of
                // naming the group.
                Text(
                    etat.nom?.let { "Ce téléphone a rejoint $it." } ?: "Ce téléphone a rejoint le parc.",
                    style = ClusterType.titre,
                    color = MaterialTheme.colorScheme.onSurface,
                )
                Text(
                    "Il commencera à travailler la prochaine fois qu’il sera branché, au frais, écran éteint.",
                    Modifier.padding(top = Espace.serre),
                    style = ClusterType.corps,
                    color = MaterialTheme.colorScheme.onSurface,
                )
                // "Terminé" calls the same onFermer as the back control, so leaving after success
                // and leaving early look the same to the caller.
                Bouton("Terminé", onFermer, Modifier.padding(top = Espace.page))
            }
            is EnrollState.EnCours -> Bande(
                false,
                Modifier.padding(top = Espace.section),
                contenu = {
                    // Title shown inside the band while the join request is pending.
                    Text(
                      text = "On demande au parc…", color = MaterialTheme.colorScheme.onSurface, style = ClusterType.titre)
                    Text(
                        "Le parc est en train d’accepter ce téléphone.",
                        style = ClusterType.corps,
                        color = MaterialTheme.colorScheme.onSurface,
                    )
                    Text(
                        "Ça tient à quelques secondes de réseau, ni plus, ni moins.",
                        Modifier.padding(top = Espace.page),
                        style = ClusterType.etiquette,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                },
            )
            else -> {
                // Type the code into the box, then validate it.
                Bande(false, Modifier.padding(top = Espace.section)) {
                    Text("Il te faut un code d’invitation.", style = ClusterType.titre, color = MaterialTheme.colorScheme.onSurface)
                    // The field always shows the caller's code, and each edit reaches onCode only
                    // after EnrollCode.normaliserCorps. Typing therefore changes the field only if
                    // the caller stores that normalized value and passes it back as code.
                    ChampTexte(
                        etiquette = "Code",
                        valeur = code,
                        surChangement = { onCode(EnrollCode.normaliserCorps(it)) },
                        modifier = Modifier.padding(top = Espace.page),
                        indice = "FLK-XXXXXX",
                    )
                    // The button's enabled state is recomputed from code on every recomposition,
                    // so onValider cannot be triggered while EnrollCode.estComplet(code) is false.
                    Bouton(
                        texte = "Rejoindre",
                        onClick = onValider,
                        modifier = Modifier.padding(top = Espace.bloc),
                        actif = EnrollCode.estComplet(code),
                    )
                }
                (etat as? EnrollState.Echec)?.let { echec ->
                    Text(
                        echec.message,
                        Modifier.then(margePage(Modifier)).padding(top = Espace.page),
                        style = ClusterType.corps,
                        color = ClusterTheme.colors.erreur,
                    )
                }
                // The scan button appears in every state that reaches this branch, whether
                // inviting or joining. The result reaches the form only through onScanner and the
                // caller.
                Column(margePage(Modifier).padding(top = Espace.page, bottom = Espace.section)) {
                    BoutonCreux("Scanner un QR code", onScanner)
                    // Only the inviting phone shares its complete code as a link.
                    if (inviter && EnrollCode.estComplet(code)) {
                        // The share button only appears on the inviting side, and only once the
                        // code is complete, so an incomplete code is never sent as a link.
                        BoutonCreux(
                            "Partager le lien",
                            onClick = {
                                val envoi = Intent(Intent.ACTION_SEND).apply {
                                    // A plain-text MIME type lets any app that accepts shared text
                                    // receive the link, and the chooser asks the user to pick a
                                    // target every time.
                                    type = "text/plain"
                                    // The shared text is the link that EnrollCode.lien builds from
                                    // the code, not the bare code itself.
                                    putExtra(Intent.EXTRA_TEXT, EnrollCode.lien(code))
                                }
                                context.startActivity(Intent.createChooser(envoi, "Partager l’invitation"))
                            },
                            modifier = Modifier.padding(top = Espace.bloc),
                        )
                    }
                }
            }
        }

        // A trailing spacer keeps the last element clear of the bottom edge when the column is
        // scrolled to its end.
        Spacer(Modifier.size(Espace.section))
    }
}
