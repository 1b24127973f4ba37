package space.lorleno.clusternode.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.input.TextFieldValue

/**
 * Captures all Composeur arguments so it can be invoked with none.
 */
internal class ComposeurContent(
    private val value: TextFieldValue,
    private val onValueChange: (TextFieldValue) -> Unit,
    private val suggestions: List<String>,
    private val onSuggestionSelected: (String) -> Unit,
    private val enabled: Boolean,
    private val onDismiss: () -> Unit,
    private val micro: Micro,
    private val onMicroClick: () -> Unit,
    private val envoi: Envoi,
    private val onEnvoiClick: () -> Unit,
    private val onEnvoiError: () -> Unit,
    private val dictee: Dictee,
    private val onDicteeClick: () -> Unit,
    private val onDicteeStop: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        // Arguments go by position, and several share the type () -> Unit, so reordering
        // Composeur's parameters would still compile with handlers swapped.
        Composeur(
            value,
            onValueChange,
            suggestions,
            onSuggestionSelected,
            enabled,
            onDismiss,
            micro,
            onMicroClick,
            envoi,
            onEnvoiClick,
            onEnvoiError,
            dictee,
            onDicteeClick,
            onDicteeStop,
        )
    }
}
