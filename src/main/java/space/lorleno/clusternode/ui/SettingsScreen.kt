/*
 * Renders the node settings screen from one NodeSettings snapshot and sends every edit back
 * through the caller's callbacks. Text inputs go through Field. Field keeps a local draft that is
 * keyed on the stored value, and it only calls its save callback when the user confirms. Switches
 * and sliders keep no state of their own: they show the stored value and report each change at
 * once, so what they display only moves when the caller supplies updated settings. The helpers
 * hote and maskToken shorten values for display, and copyToken puts the stored node key on the
 * clipboard.
 */
package space.lorleno.clusternode.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import java.net.URI
import kotlin.math.roundToInt
import space.lorleno.clusternode.data.NodeSettings
import space.lorleno.clusternode.ui.theme.ClusterTheme
import space.lorleno.clusternode.ui.theme.ClusterType

/**
 * « Réglages ».
 *
 * Le panneau de mise à jour reste en tête, puis l'écran s'organise par usage : le parc,
 * cet appareil, ce qu'il accepte de travailler, le journal, les réglages d'inférence,
 * et enfin les réglages avancés (connexion, coordinateur, identité) et le moteur.
 *
 * Sans la clé du nœud, la section du parc propose un code d'invitation ; si la clé est
 * là, elle est masquée par défaut, et peut être révélée ou copiée.
 */
@Composable
fun SettingsScreen(
    settings: NodeSettings?,
    backends: List<String>,
    systemInfo: String,
    updateSection: @Composable () -> Unit,
    onOpenJournal: () -> Unit,
    onEnroll: () -> Unit,
    onInvite: () -> Unit,
    onNatsUrlChange: (String) -> Unit,
    onTokenChange: (String) -> Unit,
    onOwnerIdChange: (String) -> Unit,
    onCoordinatorUrlChange: (String) -> Unit,
    onApiKeyChange: (String) -> Unit,
    onNameChange: (String) -> Unit,
    onMinBatteryChange: (Int) -> Unit,
    onAllowMobileChange: (Boolean) -> Unit,
    onAllowScreenOnChange: (Boolean) -> Unit,
    onRequireChargingChange: (Boolean) -> Unit,
    onMaxBatteryTempChange: (Int) -> Unit,
    onContextSizeChange: (Int) -> Unit,
    onGpuLayersChange: (Int) -> Unit,
    onLogShippingChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    // While settings is null the composable returns before emitting anything, so the screen stays
    // empty until the caller has loaded settings.
    val initial = settings ?: return

    // Each draft is remembered with its stored value as the key. When the stored value changes,
    // for example after a save or after an invitation code fills it, the draft is rebuilt from the
    // new value and any unsaved edit is dropped. While the stored value stays the same, the draft
    // survives recomposition.
    var url by remember(initial.natsUrl) { mutableStateOf(initial.natsUrl) }
    var token by remember(initial.natsToken) { mutableStateOf(initial.natsToken) }
    var name by remember(initial.nodeName) { mutableStateOf(initial.nodeName) }
    var owner by remember(initial.ownerId) { mutableStateOf(initial.ownerId) }
    // The context size draft is kept as a string so the field can be empty while editing. Field
    // compares it with contextSize.toString() to decide whether a save button is needed.
    var ctxField by remember(initial.contextSize) { mutableStateOf(initial.contextSize.toString()) }
    var coordinator by remember(initial.coordinatorUrl) { mutableStateOf(initial.coordinatorUrl) }
    var apiKey by remember(initial.apiKey) { mutableStateOf(initial.apiKey) }
    // Par défaut, la clé enregistrée reste masquée tant qu'on ne demande pas à la voir.
    var revealToken by remember { mutableStateOf(false) }
    // Captured here because copyToken runs from a click handler and needs a Context to reach the
    // clipboard service and show a toast.
    val context = LocalContext.current

    // imePadding adds the on-screen keyboard inset as padding, so fields near the end of the
    // scrolling column can still be brought above the keyboard.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .imePadding()
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The caller's update panel is always emitted first, before any settings section.
        updateSection()

        // Sans clé du nœud, la section propose un code d'invitation au lieu des
        // valeurs enregistrées ; le formulaire Avancé reste disponible.
        val onboarded = initial.natsToken.isNotBlank()
        // Only natsToken decides the onboarded state. A stored API key or owner without a node key
        // still shows the invitation prompt.
        SectionPapier(
            label = if (onboarded) "Le parc" else "Rejoindre le parc",
        ) {
            if (onboarded) {
                LigneFait("Clé du nœud", "enregistrée")
                // The API key is never shown in this section: a non-blank key becomes
                // "enregistrée", and a blank one becomes a dash.
                LigneFait("Clé d’API", initial.apiKey.takeIf { it.isNotBlank() }?.let { "enregistrée" } ?: "—")
                LigneFait("Propriétaire", initial.ownerId.takeIf { it.isNotBlank() } ?: "—")
                // hote reduces the coordinator URL to its host. A blank value shows "aucune
                // adresse", and text that parses without a host is shown unchanged.
                LigneFait("Coordinateur", hote(initial.coordinatorUrl))
                Row(
                    modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Both buttons split the row's width equally through weight(1f). "Changer de
                    // code" calls the same onEnroll callback as the first-time invitation button.
                    BoutonCreux(texte = "Inviter un appareil", onClick = onInvite, modifier = Modifier.weight(1f))
                    BoutonCreux(texte = "Changer de code", onClick = onEnroll, modifier = Modifier.weight(1f))
                }
            } else {
                Text(
                    text = "Ce téléphone n’a pas encore de clé : il ne peut pas recevoir " +
                        "de travail. Un code d’invitation suffit à tout régler.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // For a node without a key, this is the only way in from the section. The manual
                // fields stay available under "Avancé".
                Bouton(
                    texte = "J’ai un code d’invitation",
                    onClick = onEnroll,
                    modifier = Modifier.padding(top = 14.dp),
                )
            }
        }

        SectionPapier(label = "Cet appareil") {
            // Positional arguments are value, stored value, draft setter, label and save action.
            // Saving sends the current draft to onNameChange.
            Field(name, initial.nodeName, { name = it }, "Nom", { onNameChange(name) })
            // L'identifiant n'est pas modifiable : on en affiche seulement le début.
            LigneFait("Identifiant", initial.nodeId.take(8))
        }

        SectionPapier(
            label = "Quand cet appareil travaille",
        ) {
            // The switch shows initial.requireCharging directly. It flips visually only when the
            // caller persists the change and recomposes with new settings.
            SwitchRow(
                "Seulement branché",
                "Le défaut : rien ne tourne sur batterie",
                initial.requireCharging,
                onRequireChargingChange,
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Etiquette("Batterie minimum")
                Text(
                    text = "${initial.minBatteryPct} %",
                    style = ClusterType.mesure,
                )
            }
            // The range 0..100 with 19 intermediate steps gives 21 positions, one every 5 %: 0, 5,
            // …, 100. roundToInt turns a float such as 34.9999 into 35. The callback fires on
            // every step during a drag, not only on release.
            Slider(
                value = initial.minBatteryPct.toFloat(),
                onValueChange = { onMinBatteryChange(it.roundToInt()) },
                valueRange = 0f..100f,
                steps = 19,
                modifier = Modifier.fillMaxWidth(),
                colors = SliderDefaults.colors(
                    thumbColor = ClusterTheme.colors.accent,
                    activeTrackColor = ClusterTheme.colors.accent,
                    inactiveTrackColor = ClusterTheme.colors.surface2,
                ),
            )
            SwitchRow(
                "Données mobiles",
                "Sinon, Wi-Fi seulement",
                initial.allowMobileData,
                onAllowMobileChange,
            )
            SwitchRow(
                "Travailler écran allumé",
                "Désactivé, le téléphone reste fluide",
                initial.allowWhenScreenOn,
                onAllowScreenOnChange,
            )
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Etiquette("Seuil de température")
                Text(
                    text = "${initial.maxBatteryTempC}\u202f°C",
                    style = ClusterType.mesure,
                )
            }
            // The range 34..42 with 7 steps gives 9 positions of 1 °C each, so the value can never
            // go above 42. The value is rounded like the battery slider.
            Slider(
                value = initial.maxBatteryTempC.toFloat(),
                onValueChange = { onMaxBatteryTempChange(it.roundToInt()) },
                valueRange = 34f..42f,
                steps = 7,
                modifier = Modifier.fillMaxWidth(),
                colors = SliderDefaults.colors(
                    thumbColor = ClusterTheme.colors.accent,
                    activeTrackColor = ClusterTheme.colors.accent,
                    inactiveTrackColor = ClusterTheme.colors.surface2,
                ),
            )
            Hint(
                "C’est la température de la BATTERIE, la seule qu’Android laisse lire " +
                    "à une app ordinaire (protocole §14). Au-dessus du seuil, le nœud " +
                    "s’abstient de réclamer du travail. 42\u202f°C est le plafond du " +
                    "protocole : le curseur ne va pas plus haut.",
            )
        }

        SectionPapier(label = "Journal") {
            SwitchRow(
                "Envoi au coordinateur",
                "Événements techniques seuls",
                initial.logShipping,
                onLogShippingChange,
            )
            BoutonCreux(
                texte = "Ouvrir le journal",
                onClick = onOpenJournal,
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            )
        }

        SectionPapier(label = "Inférence") {
            // Input is filtered to digits, so toIntOrNull returns null only for an empty field or
            // a number too large for Int. For example, "4096" saves 4096. In either null case
            // nothing is sent, and because the draft still differs from the stored value, the save
            // button stays visible.
            Field(
                value = ctxField,
                saved = initial.contextSize.toString(),
                onValueChange = { ctxField = it.filter(Char::isDigit) },
                label = "Contexte (tokens)",
                numeric = true,
                onSave = { ctxField.toIntOrNull()?.let(onContextSizeChange) },
            )
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Etiquette("Couches sur le GPU")
                Text(
                    text = initial.gpuLayers.toString(),
                    style = ClusterType.mesure,
                )
            }
            // This slider has no steps, so its value is continuous. toInt truncates rather than
            // rounds: 12.7 becomes 12. Many callbacks with the same integer can fire during one
            // drag. The slider is enabled only if some backend name contains the lowercase
            // substring "vulkan".
            Slider(
                value = initial.gpuLayers.toFloat(),
                onValueChange = { onGpuLayersChange(it.toInt()) },
                valueRange = 0f..64f,
                enabled = backends.any { "vulkan" in it },
                modifier = Modifier.fillMaxWidth(),
                colors = SliderDefaults.colors(
                    thumbColor = ClusterTheme.colors.accent,
                    activeTrackColor = ClusterTheme.colors.accent,
                    inactiveTrackColor = ClusterTheme.colors.surface2,
                ),
            )
            // An empty backend list joins to an empty string, which is replaced by a dash.
            LigneFait("Backends", backends.joinToString(", ").takeIf { it.isNotBlank() } ?: "—")
            // This is the exact negation of the slider's enabled condition, so the hint appears
            // whenever the slider is disabled.
            if (backends.none { "vulkan" in it }) {
                Hint("Vulkan n’est pas compilé dans cette version : le curseur est sans effet.")
            }
        }

        // Réglages avancés : connexion, coordinateur et identité du nœud, qu'un code
        // d'invitation remplit d'ordinaire tout seul.
        Foldable(
            title = "Avancé",
            summary = if (onboarded) "clés en place" else "clés absentes",
        ) {
            Hint(
                "À ne toucher que si on t’a donné des valeurs à la main. Un code " +
                    "d’invitation remplit tout ça d’un coup, et sans faute de frappe.",
            )

            Etiquette("Connexion", modifier = Modifier.padding(top = 12.dp))
            // The URL and node key fields edit drafts. The stored values change only through
            // onNatsUrlChange and onTokenChange, after which the drafts reset to the new stored
            // values.
            Field(url, initial.natsUrl, { url = it }, "URL NATS (wss://)", { onNatsUrlChange(url) })
            Field(token, initial.natsToken, { token = it }, "Clé du nœud", { onTokenChange(token) }, secret = true)

            // La clé enregistrée est masquée par défaut ; on peut la révéler, la
            // masquer à nouveau ou la copier.
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // This shows the stored key, not the draft being typed above. Masked, a blank key
                // reads "aucune", just as it does when revealed.
                Column(modifier = Modifier.weight(1f)) {
                    Etiquette("Clé enregistrée")
                    Text(
                        text = if (revealToken) initial.natsToken.ifBlank { "aucune" } else maskToken(initial.natsToken),
                        style = ClusterType.meta,
                        modifier = Modifier.padding(top = 3.dp),
                    )
                }
                // Reveal and Copy both act on the stored natsToken. Both are disabled while no key
                // is stored, so copyToken is never reached with a blank key.
                Bouton(
                    texte = if (revealToken) "Masquer" else "Révéler",
                    onClick = { revealToken = !revealToken },
                    actif = initial.natsToken.isNotBlank(),
                    primaire = false,
                )
                // Copying places the whole unmasked key on the clipboard, whether or not it is
                // currently revealed.
                Bouton(
                    texte = "Copier",
                    onClick = { copyToken(context, initial.natsToken) },
                    actif = initial.natsToken.isNotBlank(),
                    modifier = Modifier.padding(start = 8.dp),
                    primaire = false,
                )
            }
            Hint(
                "La clé du nœud autorise CET appareil à se connecter (protocole " +
                    "§13). Elle est distincte d’une clé d’API, qui autorise une " +
                    "personne à envoyer des requêtes : perdre un téléphone ne doit " +
                    "pas couper les requêtes, et retirer l’accès à quelqu’un ne " +
                    "doit pas couper les appareils.",
            )

            Etiquette("Coordinateur", modifier = Modifier.padding(top = 20.dp))
            // The coordinator URL and API key fields follow the same draft-then-save flow as the
            // connection fields above.
            Field(
                coordinator, initial.coordinatorUrl, { coordinator = it },
                "URL du coordinateur", onSave = { onCoordinatorUrlChange(coordinator) },
            )
            Field(
                apiKey, initial.apiKey, { apiKey = it },
                "Clé d’API", secret = true, onSave = { onApiKeyChange(apiKey) },
            )
            // This reflects the stored API key through maskToken, not the draft in the field
            // above. It only changes after onApiKeyChange is persisted.
            LigneFait("Clé d’API enregistrée", maskToken(initial.apiKey))
            Hint(
                "L’URL du coordinateur est l’API HTTP — celle que lisent l’écran " +
                    "Parc et la conversation quand elle doit sortir. L’URL NATS, " +
                    "elle, fait travailler le nœud. Couper l’une n’empêche pas l’autre.",
            )

            Etiquette("Identité", modifier = Modifier.padding(top = 20.dp))
            // The full identifier is shown here, while the "Cet appareil" section shows only its
            // first 8 characters.
            LigneFait("Identifiant du nœud", initial.nodeId)
            Field(owner, initial.ownerId, { owner = it }, "Propriétaire", { onOwnerIdChange(owner) })
            Hint(
                "Le propriétaire garde les requêtes privées de quelqu’un sur ses " +
                    "propres appareils (protocole §13) : un job marqué `private` ne " +
                    "part que sur les nœuds portant le même propriétaire, et attend " +
                    "plutôt que de basculer sur le téléphone d’un autre. Un code " +
                    "d’invitation le règle tout seul.",
            )
        }

        // The summary shows the first backend name, or a dash when the list is empty.
        Foldable(
            title = "Moteur",
            summary = backends.firstOrNull() ?: "—",
        ) {
            Text(
                systemInfo,
                style = ClusterType.meta,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * L'hôte d'une URL. Si la valeur ne se lit pas comme une URL avec un hôte, on rend
 * la valeur telle quelle, ou « aucune adresse » si elle est vide.
 */
fun hote(url: String): String =
    runCatching { URI(url).host }.getOrNull()
        ?.takeIf { it.isNotBlank() }
        ?: url.ifBlank { "aucune adresse" }

/**
 * Ce qu'on laisse voir d'un jeton au repos : le début et la fin, le milieu remplacé
 * par une ellipse. Un jeton court est entièrement masqué, un point par caractère.
 */
fun maskToken(token: String): String = when {
    // The blank check comes first, so a key made only of spaces also shows "aucune".
    token.isBlank() -> "aucune"
    // Up to 10 characters, nothing is revealed: a 10-character key shows 10 dots. From 11
    // characters on, the first 4 and last 5 are shown, so "abcdefghijk" becomes "abcd…ghijk".
    token.length <= 10 -> "•".repeat(token.length)
    else -> "${token.take(4)}…${token.takeLast(5)}"
}

/**
 * Places the given key on the clipboard as plain text labelled "Clé du nœud", then confirms with a
 * short toast.
 */
private fun copyToken(context: Context, token: String) {
    val manager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    manager.setPrimaryClip(ClipData.newPlainText("Clé du nœud", token))
    Toast.makeText(context, "Clé copiée", Toast.LENGTH_SHORT).show()
}

/**
 * Un champ texte qui s'enregistre par « Terminé » au clavier, ou par le bouton
 * « Enregistrer », affiché tant que la valeur diffère de celle enregistrée.
 */
@Composable
private fun Field(
    value: String,
    saved: String,
    onValueChange: (String) -> Unit,
    label: String,
    onSave: () -> Unit,
    secret: Boolean = false,
    numeric: Boolean = false,
) {
    // The keyboard controller is nullable, so hiding the keyboard is skipped when none is
    // available.
    Column(modifier = Modifier.fillMaxWidth().padding(top = 12.dp)) {
        val focus = LocalSoftwareKeyboardController.current
        // "Done" on the keyboard saves only when the draft differs from the stored value, and it
        // hides the keyboard in both cases. Every non-numeric field, including the name, uses the
        // URI keyboard with autocorrect turned off.
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            label = { Text(label, style = MaterialTheme.typography.labelMedium) },
            shape = MaterialTheme.shapes.small,
            singleLine = true,
            textStyle = ClusterType.meta,
            visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
            keyboardOptions = KeyboardOptions(
                keyboardType = if (numeric) KeyboardType.Number else KeyboardType.Uri,
                autoCorrectEnabled = false,
                imeAction = ImeAction.Done,
            ),
            keyboardActions = KeyboardActions(
                onDone = {
                    if (value != saved) onSave()
                    focus?.hide()
                },
            ),
            modifier = Modifier.fillMaxWidth(),
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = MaterialTheme.colorScheme.onSurface,
                unfocusedTextColor = MaterialTheme.colorScheme.onSurface,
                focusedBorderColor = ClusterTheme.colors.accent,
                unfocusedBorderColor = ClusterTheme.colors.bordure,
                cursorColor = ClusterTheme.colors.accent,
                focusedLabelColor = ClusterTheme.colors.accent,
                unfocusedLabelColor = ClusterTheme.colors.texte3,
            ),
        )
        // The button is shown while the draft differs from the stored value. It goes away once the
        // caller stores the new value, because the draft is rebuilt from it. If the save leaves
        // the stored value unchanged, the button stays. Secret fields compare raw text, so a
        // hidden edit still shows the button. Tapping it saves without hiding the keyboard.
        if (value != saved) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                horizontalArrangement = Arrangement.End,
            ) {
                BoutonCreux("Enregistrer", onSave)
            }
        }
    }
}

/**
 * Lays out a titled switch whose text column takes the remaining width, with a switch at the end.
 * It holds no state, so checked always mirrors what the caller passes in.
 */
@Composable
private fun SwitchRow(
    title: String,
    hint: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.bodyMedium)
            Text(
                hint,
                style = MaterialTheme.typography.bodySmall,
                color = ClusterTheme.colors.texte3,
            )
        }
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            colors = SwitchDefaults.colors(
                checkedThumbColor = MaterialTheme.colorScheme.onSurface,
                checkedTrackColor = ClusterTheme.colors.accent,
                checkedBorderColor = ClusterTheme.colors.accent,
                uncheckedThumbColor = ClusterTheme.colors.texte3,
                uncheckedTrackColor = ClusterTheme.colors.surface2,
                uncheckedBorderColor = ClusterTheme.colors.bordureVive,
            ),
        )
    }
}
