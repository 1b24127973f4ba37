package space.lorleno.clusternode.ui

import space.lorleno.clusternode.data.LocalModel

/**
 * Binds a local model; invoking passes only its id to onDelete.
 */
internal class DeleteModelAction(
    private val onDelete: (String) -> Unit,
    private val model: LocalModel,
) : () -> Unit {
    override fun invoke() = onDelete(model.id)
}
