package space.lorleno.clusternode.ui

/**
 * Returns null for every item, so no item gets a custom key.
 */
private object ModelsItemsDefaultKey : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
