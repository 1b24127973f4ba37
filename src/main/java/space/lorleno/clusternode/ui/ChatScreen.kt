/*
 * Renders the chat screen from one ChatUiState snapshot and hands every user action to ChatEngine
 * or to the callbacks passed in. ChatScreen stacks four parts from top to bottom: the route
 * header, a lazy list of finished turns with a live streaming bubble while busy, a confirmation
 * panel whenever state.confirmation is set, and the composer. Only the draft text is held here.
 * Sending passes it to engine.submit and then clears it, and stopping launches engine.annuler in
 * this composition's coroutine scope. The routage value, computed by the caller, decides what the
 * line above the input says and whether the send button is enabled.
 */
package space.lorleno.clusternode.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import space.lorleno.clusternode.chat.ChatEngine
import space.lorleno.clusternode.chat.ChatTurn
import space.lorleno.clusternode.chat.ChatUiState
import space.lorleno.clusternode.chat.Routage
import space.lorleno.clusternode.chat.RouteChoice
import space.lorleno.clusternode.chat.TurnRole
import space.lorleno.clusternode.chat.TurnRoute
import space.lorleno.clusternode.ui.theme.ClusterTheme
import space.lorleno.clusternode.ui.theme.ClusterType
import space.lorleno.clusternode.ui.theme.Rayon

/**
 * L'écran de discussion : l'en-tête du choix de route, le fil des tours, le
 * panneau de confirmation d'envoi au parc, et la barre de saisie avec sa ligne
 * de routage.
 *
 * La provenance de chaque réponse est affichée en tête de la réponse.
 */
@Composable
fun ChatScreen(
    state: ChatUiState,
    engine: ChatEngine,
    routage: Routage?,
    onOpenSettings: () -> Unit,
    onOpenModels: () -> Unit,
    onClear: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // This scope is tied to ChatScreen's place in the composition, so a stop request launched from
    // it is cancelled if the screen leaves composition.
    val scope = rememberCoroutineScope()
    // rememberSaveable keeps the unsent draft across configuration changes such as rotation, which
    // plain remember would lose.
    var draft by rememberSaveable { mutableStateOf("") }
    val listState = rememberLazyListState()

    // Suit la conversation vers le bas : une nouvelle bulle, ou du texte qui
    // s'ajoute à la bulle en cours de streaming.
    val streamLen = state.streaming.length / 40
    // Dividing the streamed length by 40 means the effect restarts only each time 40 more
    // characters arrive. For example, growing from 79 to 80 characters moves the key from 1 to 2,
    // while 80 to 119 keeps it at 2. This way the scroll animation is not relaunched for every
    // chunk. A new turn or a change in busy also restarts it.
    LaunchedEffect(state.turns.size, streamLen, state.busy) {
        // The total counts the intro item, the turns and the streaming bubble, so the last index
        // is always the bottom of what is shown. On an empty list it is -1 and no scroll happens.
        // runCatching stops any exception from the scroll escaping the effect, including the
        // cancellation thrown when a key changes mid-animation.
        val last = listState.layoutInfo.totalItemsCount - 1
        if (last >= 0) runCatching { listState.animateScrollToItem(last) }
    }

    // imePadding lifts the whole column above the on-screen keyboard, so the composer stays
    // visible while typing.
    Column(modifier.fillMaxSize().imePadding()) {
        // The highlighted chip follows state.choice, so a tap changes the highlight only after the
        // engine publishes a new state.
        ChatHeader(state = state, onChoice = engine::setChoice, onClear = onClear)

        // weight(1f) gives the list all the height left over by the header, the optional panel and
        // the composer.
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth(),
            state = listState,
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 8.dp, bottom = 12.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // The intro is shown only when the conversation is empty and idle. Once a submit makes
            // the state busy, it gives way to the streaming bubble even before the first turn is
            // stored.
            if (state.turns.isEmpty() && !state.busy) {
                item {
                    val c = ClusterTheme.colors
                    Column(Modifier.fillMaxWidth().padding(top = 48.dp)) {
                        Text(
                            "Une conversation simple\navec le modèle d'à côté.",
                            color = MaterialTheme.colorScheme.onSurface,
                            style = MaterialTheme.typography.headlineSmall,
                        )
                        Text(
                            "Téléphone chaud → le parc par décalage. Ordi éteint → ton téléphone, si tu l'acceptes.",
                            Modifier.padding(top = 8.dp),
                            color = c.texte3,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
            }
            // Keying by id keeps each bubble's identity stable as turns are added. Ids must be
            // unique within the list, since LazyColumn rejects duplicate keys.
            items(state.turns, key = { it.id }) { turn -> TurnBubble(turn) }
            // The streaming bubble is appended after all turns, so it is the last item the
            // auto-scroll targets while a reply is generating.
            if (state.busy) item { StreamingBubble(state) }
        }

        // The panel appears only while the engine holds a pending confirmation. Its two buttons go
        // straight to confirmerParc and annulerConfirmation.
        state.confirmation?.let { confirme ->
            SortiePanel(
                parc = confirme,
                onConfirm = engine::confirmerParc,
                onCancel = engine::annulerConfirmation,
            )
        }

        // onSend submits the draft as it is at tap time and then empties it. The button calling it
        // is enabled only for non-blank text and a routage that is not Impossible.
        ChatComposer(
            draft = draft,
            onDraft = { draft = it },
            state = state,
            routage = routage,
            onSend = { engine.submit(draft); draft = "" },
            onStop = { scope.launch { engine.annuler() } },
            onOpenSettings = onOpenSettings,
            onOpenModels = onOpenModels,
        )
    }
}

/** L'en-tête : le choix de route (Auto, Ici, Parc), le bouton pour effacer et l'aide. */
@Composable
private fun ChatHeader(state: ChatUiState, onChoice: (RouteChoice) -> Unit, onClear: () -> Unit) {
    val c = ClusterTheme.colors
    Column {
        Row(
            Modifier.fillMaxWidth().padding(start = 16.dp, end = 8.dp, top = 10.dp, bottom = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Iterates the enum entries in declaration order. The when has no else branch, so
                // adding an entry to RouteChoice will not compile until it gets a label here.
                RouteChoice.entries.forEach { choice ->
                    val libelle = when (choice) {
                        RouteChoice.AUTO -> "Auto"
                        RouteChoice.LOCAL -> "Ici"
                        RouteChoice.PARC -> "Parc"
                    }
                    Chip(
                        label = libelle,
                        selected = state.choice == choice,
                        onClick = { onChoice(choice) },
                        modifier = Modifier.padding(end = 6.dp),
                    )
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The clear button exists only once there are turns, and it stays disabled while a
                // reply is generating.
                if (state.turns.isNotEmpty()) {
                    Bouton("Effacer", onClear, actif = !state.busy, primaire = false)
                }
                Hint(
                    "« Auto » garde la requête sur cet appareil dès que son modèle peut " +
                        "répondre : rien ne sort, et ça marche hors réseau. Elle ne part vers " +
                        "le parc que si le modèle local manque, s’il est trop petit pour la " +
                        "conversation, ou si le téléphone est trop chaud — et l’app le dit avant " +
                        "d’envoyer. « Ici » refuse de sortir quoi qu’il arrive.",
                )
            }
        }
        // A one-pixel-high box in the border colour separates the header from the list.
        Box(Modifier.fillMaxWidth().height(1.dp).background(c.bordure))
    }
}

/**
 * Pill-shaped toggle. When selected it gets an accent fill at 16% alpha and an accent border at
 * 55%; otherwise it has a transparent fill and the plain border. clip comes before clickable so
 * the touch ripple stays inside the pill.
 */
@Composable
private fun Chip(label: String, selected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val c = ClusterTheme.colors
    Box(
        modifier
            .clip(RoundedCornerShape(Rayon.rond))
            .background(if (selected) c.accent.copy(alpha = 0.16f) else Color.Transparent)
            .border(
                1.dp,
                if (selected) c.accent.copy(alpha = 0.55f) else c.bordure,
                RoundedCornerShape(Rayon.rond),
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 7.dp),
    ) {
        Text(
            label,
            color = if (selected) MaterialTheme.colorScheme.onSurface else c.texte3,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

@Composable
private fun TurnBubble(turn: ChatTurn) {
    val c = ClusterTheme.colors
    // User turns are right-aligned boxes at 88% of the row width. The early return below skips the
    // assistant layout entirely.
    if (turn.role == TurnRole.USER) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
            Box(
                Modifier
                    .fillMaxWidth(0.88f)
                    .clip(MaterialTheme.shapes.medium)
                    .background(c.surface2)
                    .border(1.dp, c.bordure, MaterialTheme.shapes.medium)
                    .padding(horizontal = 14.dp, vertical = 11.dp),
            ) {
                Text(
                    turn.text,
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
        }
        return
    }

    // Le tour assistant : la provenance EN TÊTE, le corps, puis l'éventuelle erreur.
    Column(Modifier.fillMaxWidth()) {
        ProvenanceLine(turn)
        // A blank body is not drawn, so a turn that failed before producing text shows only its
        // provenance and the error panel.
        if (turn.text.isNotBlank()) {
            Text(
                turn.text,
                Modifier.padding(top = 6.dp),
                color = MaterialTheme.colorScheme.onBackground,
                style = MaterialTheme.typography.bodyLarge,
            )
        }
        turn.error?.let { erreur ->
            Box(Modifier.padding(top = if (turn.text.isBlank()) 6.dp else 10.dp)) {
                AlertPanel(
                    EtatVisuel.ERREUR,
                    "La réponse n’a pas abouti",
                    erreur,
                )
            }
        }
        // "arrêté" is shown only for a cancelled turn without an error, so an error takes
        // precedence over the cancelled mark.
        if (turn.canceled && turn.error == null) {
            Text(
                "arrêté",
                Modifier.padding(top = 6.dp),
                color = c.texte3,
                style = ClusterType.meta,
            )
        }
    }
}

/**
 * D'où vient cette réponse : cet appareil ou le parc, puis le nœud, le modèle
 * et les chiffres de génération quand ils sont connus.
 */
@Composable
private fun ProvenanceLine(turn: ChatTurn) {
    val c = ClusterTheme.colors
    // Any route value other than LOCAL is shown as the fleet ("le parc"), with the sleeping-state
    // dot and colour.
    val local = turn.route == TurnRoute.LOCAL
    Row(verticalAlignment = Alignment.CenterVertically) {
        StatusDot(
            state = if (local) EtatVisuel.EN_LIGNE else EtatVisuel.ENDORMI,
            size = 7.dp,
        )
        Text(
            if (local) "cet appareil" else "le parc",
            color = if (local) c.enLigne else c.endormi,
            style = ClusterType.label,
        )
        turn.nodeName?.let { nom ->
            Text(" · $nom", color = c.texte3, style = ClusterType.meta)
        }
        turn.model?.let { modele ->
            Text(
                " · $modele",
                Modifier.weight(1f, fill = false),
                color = c.texte3,
                maxLines = 1,
                style = ClusterType.meta,
            )
        }
        // This spacer pushes the generation figures to the right edge of the row.
        Spacer(Modifier.weight(1f))
        // Each known figure adds one part, and the parts are joined with " · ". With both tokens
        // and tokPerSec null, the string is empty and no text is drawn. The narrow no-break space
        // keeps the number and "tok/s" on the same line.
        val chiffres = buildList {
            turn.tokens?.let { add("$it tok") }
            turn.tokPerSec?.let { add("${frDecimal(it)}\u202ftok/s") }
        }.joinToString(" · ")
        if (chiffres.isNotEmpty()) {
            Text(chiffres, color = c.texte3, style = ClusterType.meta)
        }
    }
}

@Composable
private fun StreamingBubble(state: ChatUiState) {
    val c = ClusterTheme.colors
    // The label follows the route the engine has set for the reply in progress, not the user's
    // chosen route.
    val local = state.route == TurnRoute.LOCAL
    // Elapsed seconds since the reply started, with a floor of 0.001 so the rate never divides by
    // zero or by a negative value. For example, 30 tokens after 2500 ms gives 30 / 2.5 = 12 tok/s.
    // The value is read at composition time, so it changes only when the bubble recomposes.
    val secondes = ((System.currentTimeMillis() - state.startedAt) / 1000.0).coerceAtLeast(0.001)
    Column(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            StatusDot(state = EtatVisuel.AU_TRAVAIL, size = 7.dp, pulse = true)
            Text(
                if (local) "cet appareil" else "le parc",
                color = c.auTravail,
                style = ClusterType.label,
            )
            Spacer(Modifier.weight(1f))
            Text(
                "${state.streamTokens} tok · ${frDecimal(state.streamTokens / secondes)} tok/s",
                color = c.texte3,
                style = ClusterType.meta,
            )
        }
        // An optional note from the engine is shown between the header row and the streamed text.
        state.note?.let { note ->
            Text(
                note,
                Modifier.padding(top = 6.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Nothing is drawn for the body until the first streamed characters arrive.
        if (state.streaming.isNotEmpty()) {
            Text(
                state.streaming,
                Modifier.padding(top = 6.dp),
                color = MaterialTheme.colorScheme.onBackground,
                style = MaterialTheme.typography.bodyLarge,
            )
        }
    }
}

/**
 * Le panneau de confirmation d'un envoi au parc : la raison, ce que devient la
 * requête, et les boutons « Annuler » / « Envoyer au parc ».
 */
@Composable
private fun SortiePanel(parc: Routage.Parc, onConfirm: () -> Unit, onCancel: () -> Unit) {
    val c = ClusterTheme.colors
    Panel(Modifier.padding(horizontal = 16.dp, vertical = 8.dp), bordureVive = true) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            StatusDot(state = EtatVisuel.ENDORMI, size = 9.dp)
            Text(
                "Ce message va sortir de l’appareil",
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.titleMedium,
            )
        }
        Text(
            parc.raison,
            Modifier.padding(top = 8.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        // The wording depends on parc.prive. The non-private case warns that any fleet device will
        // see the text, and is drawn in the warning colour.
        Text(
            if (parc.prive) {
                "Il ne partira que sur TES appareils : la requête est marquée privée (protocole §13). " +
                    "S’il n’y en a aucun de disponible, elle attend."
            } else {
                "Aucun propriétaire n’est réglé sur ce téléphone : la requête ira sur " +
                    "n’importe quel appareil du parc, et celui qui la traite verra le texte. " +
                    "Régler un propriétaire la garderait sur tes appareils."
            },
            Modifier.padding(top = 8.dp),
            color = if (parc.prive) c.texte3 else c.endormi,
            style = MaterialTheme.typography.bodySmall,
        )
        Row(
            Modifier.fillMaxWidth().padding(top = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Both buttons take weight 1f, so they split the row width equally.
            BoutonCreux("Annuler", onCancel, Modifier.weight(1f))
            Bouton(
                texte = "Envoyer au parc",
                onClick = onConfirm,
                modifier = Modifier.weight(1f),
            )
        }
    }
}

@Composable
private fun ChatComposer(
    draft: String,
    onDraft: (String) -> Unit,
    state: ChatUiState,
    routage: Routage?,
    onSend: () -> Unit,
    onStop: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenModels: () -> Unit,
) {
    val c = ClusterTheme.colors
    Column(
        Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surface)
            .padding(horizontal = 16.dp, vertical = 10.dp),
    ) {
        Box(Modifier.fillMaxWidth().height(1.dp).background(c.bordure))
        // RoutageLine draws nothing while busy, so during generation only the separator sits above
        // the input.
        RoutageLine(routage, state.busy, onOpenSettings, onOpenModels)

        Row(
            Modifier.fillMaxWidth().padding(top = 8.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            // The field is disabled while busy, so the draft cannot change between submit and the
            // end of the reply. It grows to six lines and then scrolls.
            OutlinedTextField(
                value = draft,
                onValueChange = onDraft,
                Modifier.weight(1f),
                enabled = !state.busy,
                textStyle = MaterialTheme.typography.bodyLarge,
                placeholder = {
                    Text("Écrire…", color = c.texte3, style = MaterialTheme.typography.bodyLarge)
                },
                maxLines = 6,
                shape = MaterialTheme.shapes.medium,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = MaterialTheme.colorScheme.onSurface,
                    unfocusedTextColor = MaterialTheme.colorScheme.onSurface,
                    cursorColor = c.accent,
                    focusedBorderColor = c.accent,
                    unfocusedBorderColor = c.bordure,
                    disabledBorderColor = c.bordure,
                ),
            )
            Spacer(Modifier.width(10.dp))
            // While busy, the stop button replaces the send button in the same 48dp slot.
            if (state.busy) {
                StopButton(onStop)
            } else {
                SendButton(
                    enabled = draft.isNotBlank() && routage !is Routage.Impossible,
                    onClick = onSend,
                )
            }
        }
    }
}

/**
 * La ligne au-dessus de la saisie : où ira le message, ou pourquoi il ne peut
 * pas partir. Masquée pendant une génération.
 */
@Composable
private fun RoutageLine(
    routage: Routage?,
    busy: Boolean,
    onOpenSettings: () -> Unit,
    onOpenModels: () -> Unit,
) {
    // Returns before reading the theme, so nothing at all is laid out during a generation.
    if (busy) return
    val c = ClusterTheme.colors
    // A null routage falls to the last branch and draws nothing.
    when (routage) {
        is Routage.Local -> Row(
            Modifier.fillMaxWidth().padding(top = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            StatusDot(state = EtatVisuel.EN_LIGNE, size = 7.dp)
            Text(
                "tournera sur cet appareil · ${routage.model}",
                color = c.texte3,
                style = ClusterType.meta,
                maxLines = 1,
            )
        }
        is Routage.Parc -> Row(
            Modifier.fillMaxWidth().padding(top = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            StatusDot(state = EtatVisuel.ENDORMI, size = 7.dp)
            Text(
                "sortira vers le parc — confirmation demandée",
                color = c.endormi,
                style = ClusterType.meta,
                maxLines = 1,
            )
        }
        is Routage.Impossible -> Column(Modifier.fillMaxWidth().padding(top = 10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                StatusDot(state = EtatVisuel.RETRAIT, size = 7.dp)
                Text(
                    routage.raison,
                    color = c.texte3,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The action button's target is chosen from its label. Any label containing "modèle",
            // ignoring case, opens the models screen, and every other label opens settings.
            routage.action?.let { action ->
                Box(Modifier.padding(top = 8.dp)) {
                    BoutonCreux(
                        texte = action,
                        onClick = if (action.contains("modèle", ignoreCase = true)) onOpenModels else onOpenSettings,
                    )
                }
            }
        }
        null -> {}
    }
}

@Composable
private fun SendButton(enabled: Boolean, onClick: () -> Unit) {
    val c = ClusterTheme.colors
    Box(
        Modifier
            .size(48.dp)
            .clip(CircleShape)
            .background(if (enabled) c.accent else c.surface2)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The colour is read here because MaterialTheme can only be read in a composable context,
        // and the Canvas draw block is not one.
        val onPrimary = MaterialTheme.colorScheme.onPrimary
        // Pictogramme flèche vers le haut, dessiné.
        Canvas(Modifier.size(20.dp)) {
            val couleur = if (enabled) onPrimary else c.texte3
            val w = size.width
            val h = size.height
            // Drawn in fractions of the canvas so it scales with the box. The shaft runs from 12%
            // to 88% of the height at the centre. A second subpath draws the head from 16% across
            // and 46% down, up to the tip, and back down to 84% across. On the 20dp canvas the tip
            // sits 2.4dp from the top.
            val fleche = Path().apply {
                moveTo(w * 0.5f, h * 0.12f)
                lineTo(w * 0.5f, h * 0.88f)
                moveTo(w * 0.16f, h * 0.46f)
                lineTo(w * 0.5f, h * 0.12f)
                lineTo(w * 0.84f, h * 0.46f)
            }
            // The stroke width is given in dp and converted to pixels at draw time, so the line
            // weight matches the screen density.
            drawPath(fleche, couleur, style = Stroke(width = 2.2.dp.toPx()))
        }
    }
}

@Composable
private fun StopButton(onClick: () -> Unit) {
    val c = ClusterTheme.colors
    Box(
        Modifier
            .size(48.dp)
            .clip(CircleShape)
            .background(c.surface2)
            .border(1.dp, c.bordureVive, CircleShape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // A 13dp square with rounded corners serves as the stop glyph inside the circular button.
        Box(
            Modifier
                .size(13.dp)
                .clip(RoundedCornerShape(3.dp))
                .background(MaterialTheme.colorScheme.onSurface),
        )
    }
}

// Un texte d'aide centré, en couleur discrète, sur toute la largeur.
@Composable
fun CenteredHint(text: String) {
    // fillMaxWidth gives the text the full row, which TextAlign.Center needs in order to centre it
    // across the screen rather than within the text's own width.
    Text(
        text,
        Modifier.fillMaxWidth(),
        color = ClusterTheme.colors.texte3,
        style = MaterialTheme.typography.bodySmall,
        textAlign = TextAlign.Center,
    )
}
