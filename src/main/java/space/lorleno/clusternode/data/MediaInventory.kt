/*
 * Holds projector names as a duplicate-free set and transcribers as an ordered list, both empty by
 * default.
 */
package space.lorleno.clusternode.data

data class MediaInventory(
    val projectors:  Set<String>  = emptySet(),
    val transcribers: List<String> = emptyList(),
)
