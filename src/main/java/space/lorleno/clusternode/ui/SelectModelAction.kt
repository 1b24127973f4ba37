package space.lorleno.clusternode.ui

import space.lorleno.clusternode.data.LocalModel

/**
 * Binds a local model; invoking passes only its id to onSelect.
 */
private class SelectModelAction(
    private val onSelect: (String) -> Unit,
    private val model: LocalModel,
) : () -> Unit {
    override fun invoke() = onSelect(model.id)
}
