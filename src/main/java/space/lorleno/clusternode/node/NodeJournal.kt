package space.lorleno.clusternode.node

/** Capacité du journal local. */
const val JOURNAL_CAPACITY = 1000
