package space.lorleno.clusternode.ui

/**
 * Turns a per-item key function into the index form. The index must be within items.
 */
private class EcranParlerItemKey(
    private val key: (EcranParlerItem) -> Any?,
    private val items: List<EcranParlerItem>,
) : (Int) -> Any? by ({ index -> key(items[index]) })
