package space.lorleno.clusternode.ui

/**
 * Turns a per-item content type function into the index form. The index must be within items.
 */
private class EcranParlerItemContentType(
    private val contentType: (EcranParlerItem) -> Any?,
    private val items: List<EcranParlerItem>,
) : (Int) -> Any? by ({ index -> contentType(items[index]) })
