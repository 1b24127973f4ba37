package space.lorleno.clusternode.ui

import java.util.Comparator

/**
 * Compares map entries by their String key.
 */
private class EntryKeyComparator<T> : Comparator<Map.Entry<String, T>> {
    /**
     * Case-sensitive UTF-16 order, so "Zeta" sorts before "alpha"; the values never affect the
     * result.
     */
    override fun compare(a: Map.Entry<String, T>, b: Map.Entry<String, T>): Int =
        a.key.compareTo(b.key)
}
