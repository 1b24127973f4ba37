package space.lorleno.clusternode.ui

class ItemContentTypeAt<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    /**
     * Index must be within items; the type is read from that element.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
