package space.lorleno.clusternode.ui

class ItemKeyAt<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    /**
     * Index must be within items; the key is read from that element.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
