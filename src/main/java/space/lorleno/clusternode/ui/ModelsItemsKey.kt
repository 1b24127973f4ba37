package space.lorleno.clusternode.ui

private class ModelsItemsKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Index must lie within items; the item there is passed to key.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
