package space.lorleno.clusternode.node

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Capacité du journal local. */
const val JOURNAL_CAPACITY = 1000

/**
 * Journal local : les [JOURNAL_CAPACITY] derniers événements pour l'écran, et la file des
 * lignes pas encore expédiées au coordinateur.
 */
class NodeJournal {
    private val lock = Any()
    private val _events = MutableStateFlow<List<NodeEvent>>(emptyList())
    val events: StateFlow<List<NodeEvent>> = _events.asStateFlow()

    private val pending = ArrayDeque<NodeEvent>()
    private val _pendingCount = MutableStateFlow(0)
    val pendingCount: StateFlow<Int> = _pendingCount.asStateFlow()

    fun add(event: NodeEvent) = synchronized(lock) {
        _events.value = (_events.value + event).takeLast(JOURNAL_CAPACITY)
        pending.addLast(event)
        // The oldest unsent lines go first when the queue is full.
        while (pending.size > JOURNAL_CAPACITY) pending.removeFirst()
        _pendingCount.value = pending.size
    }

    /** Retire de la file au plus [max] lignes, les plus anciennes d'abord. */
    fun drain(max: Int): List<NodeEvent> = synchronized(lock) {
        val batch = ArrayList<NodeEvent>()
        while (batch.size < max && pending.isNotEmpty()) batch.add(pending.removeFirst())
        _pendingCount.value = pending.size
        batch
    }

    /** Remet en tête de file un lot qui n'a pas pu partir, dans son ordre. */
    fun requeue(batch: List<NodeEvent>) = synchronized(lock) {
        for (event in batch.asReversed()) pending.addFirst(event)
        while (pending.size > JOURNAL_CAPACITY) pending.removeFirst()
        _pendingCount.value = pending.size
    }
}
