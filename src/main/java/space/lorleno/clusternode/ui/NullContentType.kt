package space.lorleno.clusternode.ui

/** Content type used when none is given: always null. */
object NullContentType : Function1<Any?, Nothing?> {
    /**
     * Every item gets the same null type, whatever the item is.
     */
    override fun invoke(item: Any?): Nothing? = null
}
