/*
 * Renders the enrollment-code screen from an EnrollState plus a raw code string that the host
 * screen owns. EnrollPanel shows a confirmation once enrollment has succeeded and otherwise shows
 * an input form. The form embeds CodeField and offers a paste button fed by codeDuPressePapiers.
 * Each keystroke is normalised, passed up through onCorps, and returns as a new corps on
 * recomposition, where CodeField formats it again. Submission, from the button or the keyboard, is
 * allowed only when EnrollCode.estComplet accepts the raw code.
 */
package space.lorleno.clusternode.ui

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import space.lorleno.clusternode.enroll.EnrollCode
import space.lorleno.clusternode.enroll.EnrollState
import space.lorleno.clusternode.ui.theme.ClusterTheme
import space.lorleno.clusternode.ui.theme.ClusterType
import space.lorleno.clusternode.ui.theme.mono

/**
 * Le panneau de saisie du code d'enrôlement : saisir le code, le coller depuis le
 * presse-papiers quand un code s'y trouve, l'envoyer par "Rejoindre le parc", lire
 * un QR et, si l'écran hôte le propose, saisir les clés à la main.
 *
 * État et actions restent ceux de l'écran hôte : [corps] est le code sans mise en
 * forme (le champ le met en forme au fil de la frappe), [onCorps] reçoit ses
 * remplacements.
 */
@Composable
fun EnrollPanel(
    state: EnrollState,
    corps: String,
    onCorps: (String) -> Unit,
    onSubmit: () -> Unit,
    onScan: () -> Unit,
    onSaisieManuelle: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    val c = ClusterTheme.colors
    // While the exchange is running, the field is disabled and the paste, submit and scan buttons
    // give way to a progress bar and a waiting message.
    val enCours = state is EnrollState.EnCours

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The smart cast to Reussi exposes nom. No field or button is drawn in this branch, so a
        // device that is already enrolled cannot resubmit from this panel.
        if (state is EnrollState.Reussi) {
            // Enrôlé : confirmation sobre.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) {
                StatusBadge(EtatVisuel.EN_LIGNE, "appareil enrôlé", Modifier, false)
            }
            // A null nom falls back to the generic "Cet appareil".
            Text(
                text = state.nom ?: "Cet appareil",
                style = MaterialTheme.typography.headlineSmall,
                color = MaterialTheme.colorScheme.onSurface,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 14.dp),
                textAlign = TextAlign.Center,
            )
            Text(
                text = "Clé, propriétaire et adresses reçus. Il n’y a plus rien à saisir.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 6.dp),
                textAlign = TextAlign.Center,
            )
        } else {
            // The keyboard Done action repeats the estComplet check that enables the button, so
            // pressing Done on a partial code does nothing.
            CodeField(
                corps = corps,
                enabled = !enCours,
                onCorps = onCorps,
                onDone = {
                    if (EnrollCode.estComplet(corps)) onSubmit()
                },
            )

            // N'apparaît que si le presse-papiers contient un code différent de
            // celui déjà saisi.
            val depuisPressePapiers = codeDuPressePapiers()
            // Both values are raw, unformatted codes, so the button disappears once the clipboard
            // code has been pasted or typed. It is also hidden during the exchange, like the other
            // actions.
            if (!enCours && depuisPressePapiers != null && depuisPressePapiers != corps) {
                Box(
                    Modifier
                        .fillMaxWidth()
                        .padding(top = 10.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // The label shows the formatted code, but onCorps receives the raw one.
                    // CodeField then sees that corps changed from outside and rewrites its text.
                    BoutonCreux(
                        texte = "Coller ${EnrollCode.formater(depuisPressePapiers)}",
                        onClick = { onCorps(depuisPressePapiers) },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }

            if (enCours) {
                // No progress value is passed, so the bar is indeterminate. It stays until the
                // host moves the state out of EnCours.
                LinearProgressIndicator(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 16.dp),
                    color = c.accent,
                    trackColor = c.surface2,
                )
                Text(
                    text = "Échange du code…",
                    style = ClusterType.meta,
                    color = c.texte3,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 8.dp),
                    textAlign = TextAlign.Center,
                )
            } else {
                // Bouton only reacts when actif is true, so onSubmit cannot fire for an incomplete
                // code.
                Bouton(
                    texte = "Rejoindre le parc",
                    onClick = onSubmit,
                    actif = EnrollCode.estComplet(corps),
                    modifier = Modifier.padding(top = 16.dp),
                )
                BoutonCreux(
                    texte = "Scanner un QR",
                    onClick = onScan,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 10.dp),
                )
            }

            // A failure does not hide the field, so the user can correct the code and retry.
            // pasEncore picks the "not yet available" title and a sleeping look instead of a
            // refusal, and state.message becomes the detail.
            if (state is EnrollState.Echec) {
                Box(Modifier.padding(top = 14.dp), contentAlignment = Alignment.TopStart) {
                    AlertPanel(
                        etat = if (state.pasEncore) EtatVisuel.ENDORMI else EtatVisuel.ERREUR,
                        title = if (state.pasEncore) "Pas encore disponible" else "Code refusé",
                        detail = state.message,
                    )
                }
            }

            // La saisie des clés à la main : une voie de repli, proposée seulement
            // si l'écran hôte la fournit.
            if (onSaisieManuelle != null) {
                // This row appears only when the host passes a callback; the default null leaves
                // the panel without a manual fallback.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(top = 18.dp),
                    horizontalArrangement = Arrangement.Center,
                ) {
                    BoutonCreux(
                        texte = "Entrer les clés à la main",
                        onClick = onSaisieManuelle,
                    )
                }
            }

            // Explique à quoi sert le code.
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(top = 10.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Etiquette(texte = "À quoi sert ce code")
                // Static help text that is shown in every state except Reussi.
                Hint(
                    text = "Le code est un secret de courte durée qui sert UNE fois, à livrer " +
                        "les clés de cet appareil (protocole §16). Il ne les remplace pas : " +
                        "une fois l’échange fait, il ne vaut plus rien et le téléphone garde " +
                        "ses clés. Le plus simple reste le lien d’invitation — il ouvre l’app " +
                        "déjà enrôlée, sans rien taper.",
                )
            }
        }
    }
}

/**
 * Le champ de code, remis en forme par [EnrollCode.formater] à chaque frappe ;
 * le curseur reste en fin de saisie.
 */
@Composable
fun CodeField(
    corps: String,
    enabled: Boolean,
    onCorps: (String) -> Unit,
    onDone: () -> Unit,
) {
    val c = ClusterTheme.colors
    // Formatting is recomputed from corps on every composition, so the field's text always follows
    // the host's value and never keeps its own.
    val texte = EnrollCode.formater(corps)
    // remember has no key, so this initial value is built only once; later changes to corps are
    // caught by the comparison below.
    var valeur by remember {
        mutableStateOf(TextFieldValue(texte, TextRange(texte.length)))
    }
    // When the host echoes back the value just typed, the two texts are equal and valeur is left
    // alone. They differ when corps was replaced from outside (a paste, a reset) or when the host
    // ignored a change, and in that case the field falls back to the host's code.
    if (valeur.text != texte) {
        // Code changé de l'extérieur : reprendre le texte et recaler le curseur en fin.
        valeur = TextFieldValue(texte, TextRange(texte.length))
    }
    OutlinedTextField(
        value = valeur,
        onValueChange = { nouveau ->
            val ramene = EnrollCode.normaliserCorps(nouveau.text)
            val formate = EnrollCode.formater(ramene)
            valeur = TextFieldValue(formate, TextRange(formate.length))
            onCorps(ramene)
        },
        modifier = Modifier.fillMaxWidth(),
        singleLine = true,
        enabled = enabled,
        textStyle = TextStyle(
            fontFamily = mono,
            fontSize = 26.sp,
            letterSpacing = 0.12.em,
            textAlign = TextAlign.Center,
            color = MaterialTheme.colorScheme.onSurface,
        ),
        keyboardOptions = KeyboardOptions(
            capitalization = KeyboardCapitalization.Characters,
            imeAction = ImeAction.Done,
            autoCorrectEnabled = false,
        ),
        keyboardActions = KeyboardActions(
            onDone = { onDone() },
        ),
        label = {
            Text(text = "Code d’enrôlement")
        },
        placeholder = {
            Text(
                text = "FLK-••••",
                style = ClusterType.mesure,
                color = c.texte3,
            )
        },
        shape = MaterialTheme.shapes.medium,
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = c.accent,
            unfocusedBorderColor = c.bordureVive,
            disabledBorderColor = c.bordure,
            cursorColor = c.accent,
            focusedLabelColor = c.accent,
            unfocusedLabelColor = c.texte3,
        ),
    )
}

/**
 * Le code trouvé au presse-papiers, lu une fois à l'entrée dans la composition,
 * ou null s'il n'y en a pas.
 */
@Composable
private fun codeDuPressePapiers(): String? {
    // The context is needed both to reach the clipboard service and to convert a clip item to
    // text.
    val contexte = LocalContext.current
    // The value starts as null, so the first composition offers no paste button; it appears once
    // the effect below has run.
    var texte by remember { mutableStateOf<String?>(null) }
    // The Unit key runs the read once per entry into composition. A code copied while the panel is
    // already shown is not picked up until it leaves and re-enters the composition.
    LaunchedEffect(Unit) {
        // Any exception from the cast or the clipboard read is turned into null instead of
        // propagating, and the panel simply shows no paste button.
        val brut = runCatching {
            val presse = contexte.getSystemService(Context.CLIPBOARD_SERVICE)
                as ClipboardManager
            val clip = presse.primaryClip
            // A missing clip or one with no items yields null without touching getItemAt.
            if (clip != null && clip.itemCount > 0) {
                // Only the first item is read. coerceToText also turns non-text items into a
                // string, which depuisTexte then inspects.
                clip.getItemAt(0)?.coerceToText(contexte)?.toString()
            } else {
                null
            }
        }.getOrNull()
        // Whatever depuisTexte returns for the raw text, null included, becomes the offered code.
        // Setting this state recomposes EnrollPanel with the new value.
        texte = brut?.let { EnrollCode.depuisTexte(it) }
    }
    return texte
}
