/*
 * Two full-screen Compose pages for joining a device to the cluster and for inviting one.
 * EnrollOverlay shows the enrollment panel for a given EnrollState. InviteOverlay turns an entered
 * code into a QR, a readable code and a link, which partagerLien hands to the system share sheet.
 * Both pages hoist their state: the caller owns corps and the enrollment state, and the pages only
 * report edits and taps through their callbacks. Both use the same layout: a fixed header row with
 * a close target, then a weighted, scrollable body that fills the rest of the height.
 */
package space.lorleno.clusternode.ui

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import space.lorleno.clusternode.enroll.EnrollCode
import space.lorleno.clusternode.enroll.EnrollState
import space.lorleno.clusternode.ui.theme.ClusterTheme
import space.lorleno.clusternode.ui.theme.ClusterType

/**
 * Page « Rejoindre le parc », sur fond plein.
 *
 * Le repli manuel n'est plus proposé une fois l'inscription réussie ; à sa
 * place, un bouton « Continuer » ferme la page.
 */
@Composable
fun EnrollOverlay(
    state: EnrollState,
    corps: String,
    surInvitation: Boolean,
    onCorps: (String) -> Unit,
    onSubmit: () -> Unit,
    onScan: () -> Unit,
    onManuel: () -> Unit,
    onClose: () -> Unit,
) {
    // Read once per composition and used only for the secondary text colour (texte3) of the close
    // glyph and the invitation code.
    val couleurs = ClusterTheme.colors
    // The background is applied before the inset paddings so it also paints behind the status and
    // navigation bars. imePadding then shrinks the content when the keyboard opens, so the code
    // field is not covered.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .statusBarsPadding()
            .navigationBarsPadding()
            .imePadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The header sits outside the scrolling column, so the close target stays reachable
        // however long the body gets.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 8.dp, top = 6.dp, end = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // 44 dp (Modifier.requiredSize ignore les contraintes entrantes) :
            // cible tactile accessible.
            Box(
                modifier = Modifier
                    .requiredSize(44.dp)
                    .clickable(onClick = onClose),
                contentAlignment = Alignment.Center,
            ) { Text("✕", color = couleurs.texte3, style = MaterialTheme.typography.titleMedium) }
            Text(
                text = "Rejoindre le parc",
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.titleMedium,
            )
        }
        // weight(1f) gives this column all the height left under the header. Arrangement.Center
        // centres short content vertically, and verticalScroll takes over once the content is
        // taller than that space.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start,
        ) {
            // Computed once so the panel's manual fallback and the Continue button are decided
            // from the same state value.
            val estReussi = state is EnrollState.Reussi

            // Code pré-chargé depuis une invitation : on dit d'où il vient.
            if (surInvitation && state is EnrollState.EnCours) {
                Text(
                    text = "Invitation reçue",
                    modifier = Modifier.fillMaxWidth(),
                    color = MaterialTheme.colorScheme.onSurface,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.headlineSmall,
                )
                // Only the display goes through EnrollCode.formater; the unformatted corps is what
                // is handed to EnrollPanel below.
                Text(
                    text = EnrollCode.formater(corps),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 6.dp, bottom = 18.dp),
                    color = couleurs.texte3,
                    textAlign = TextAlign.Center,
                    style = ClusterType.mesure,
                )
            }

            // The arguments are positional. On success the last one is null instead of onManuel,
            // so the panel receives no manual-fallback callback.
            EnrollPanel(
                state,
                corps,
                onCorps,
                onSubmit,
                onScan,
                if (estReussi) null else onManuel,
            )

            if (estReussi) {
                // Continue calls the same onClose as the ✕ target, so success and dismissal leave
                // the page the same way.
                Bouton(
                    "Continuer",
                    onClose,
                    Modifier.padding(top = 24.dp),
                )
            }
        }
    }
}

/**
 * « Inviter un appareil ».
 *
 * Sans code complet : un champ de saisie — l'app **ne fabrique aucun** code.
 * Avec un code : le QR et le lien **partageable**, qui portent le même
 * corps ([EnrollCode.lien]).
 */
@Composable
fun InviteOverlay(
    corps: String,
    onCorps: (String) -> Unit,
    onClose: () -> Unit,
) {
    // Only the secondary text colour of the close glyph and the plain link comes from this
    // palette.
    val couleurs = ClusterTheme.colors
    // Captured during composition so the share button's lambda can start an activity later.
    val contexte = LocalContext.current
    // Both values are derived from corps on every recomposition. lien is computed even for an
    // incomplete code but is only read in the complete branch.
    val complet = EnrollCode.estComplet(corps)
    val lien = EnrollCode.lien(corps)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .statusBarsPadding()
            .navigationBarsPadding()
            .imePadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 8.dp, top = 6.dp, end = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Box(
                modifier = Modifier
                    .requiredSize(44.dp)
                    .clickable(onClick = onClose),
                contentAlignment = Alignment.Center,
            ) { Text("✕", color = couleurs.texte3, style = MaterialTheme.typography.titleMedium) }
            Text(
                text = "Inviter un appareil",
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.titleMedium,
            )
        }
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start,
        ) {
            // The branch depends only on EnrollCode.estComplet(corps). As soon as typing in
            // CodeField makes the code complete, the page switches to the QR view without any
            // submit step.
            if (complet) {
                // Le QR porte le lien entier, pas seulement le code.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 24.dp),
                    contentAlignment = Alignment.TopStart,
                ) { QrCode(lien) }
                Text(
                    text = EnrollCode.formater(corps),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 16.dp),
                    color = MaterialTheme.colorScheme.onSurface,
                    textAlign = TextAlign.Center,
                    style = ClusterType.mesure,
                )
                // Le lien, en clair.
                Text(
                    text = lien,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 4.dp),
                    color = couleurs.texte3,
                    textAlign = TextAlign.Center,
                    style = ClusterType.meta,
                )
                // The lambda captures the contexte and lien of this composition, so it always
                // shares the code currently displayed.
                Bouton(
                    "Envoyer le lien",
                    { partagerLien(contexte, lien) },
                    Modifier.padding(top = 20.dp),
                )
                Box(modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 12.dp),
                    contentAlignment = Alignment.TopStart) {
                    // Sends an empty body back through onCorps; the page returns to the entry
                    // field if the caller stores it and estComplet rejects it.
                    BoutonCreux(
                        "Changer de code",
                        { onCorps("") },
                        Modifier.fillMaxWidth(),
                    )
                }
            } else {
                // Entry view, shown whenever the current body is not complete.
                Text(
                    text = "Entre le code reçu",
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 16.dp),
                    color = MaterialTheme.colorScheme.onSurface,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.headlineSmall,
                )
                // The last argument is an empty lambda, so nothing happens on the field's own
                // action; the page reacts only to edits passed through onCorps.
                CodeField(
                    corps,
                    true,
                    onCorps,
                    {},
                )
            }
            // Placed after the if/else, so the hint shows under both the entry field and the QR
            // view.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 18.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top,
            ) {
                Hint(
                    "Les codes sont fabriqués par l’administration du parc, pas " +
                    "par l’app (protocole §16.5) : ils sont à usage unique et " +
                    "expirent. Cet écran met en forme celui que tu as reçu — le " +
                    "QR et le lien portent exactement le même code."
                )
            }
        }
    }
}

/** Partage le lien d'invitation via le sélecteur du système ; un échec est ignoré. */
private fun partagerLien(contexte: Context, lien: String) {
    // A standard plain-text ACTION_SEND intent; the receiving app gets the link inside a sentence
    // through EXTRA_TEXT.
    val envoi = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(
            Intent.EXTRA_TEXT,
            "Rejoins le parc Orvane avec ce lien — il installe et configure tout : $lien",
        )
    }
    runCatching {
        // createChooser shows the system picker every time rather than going straight to a default
        // sharing app.
        contexte.startActivity(Intent.createChooser(envoi, "Envoyer l’invitation"))
    }
}
