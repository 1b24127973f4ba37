/*
 * Checks NodeJournal's two views of the same lines: a screen list that keeps every line up to
 * JOURNAL_CAPACITY, and a shipping queue. drain takes the oldest pending lines, and requeue puts a
 * failed batch back in front in its original order. Overflow drops the oldest lines from both
 * views.
 */
package space.lorleno.clusternode.node

import org.junit.Assert.assertEquals
import org.junit.Test

class NodeJournalTest {
    private fun ev(i: Int) = NodeEvent(i.toLong(), NodeEvent.Level.INFO, "l$i", "node")

    @Test fun aFailedBatchGoesBackInFrontInItsOrder() {
        val j = NodeJournal()
        (1..3).forEach { j.add(ev(it)) }
        val batch = j.drain(2)
        assertEquals(listOf("l1", "l2"), batch.map { it.message })
        assertEquals(1, j.pendingCount.value)
        j.requeue(batch)
        assertEquals(listOf("l1", "l2", "l3"), j.drain(10).map { it.message })
        assertEquals(0, j.pendingCount.value)
        // The screen keeps every line, shipped or not.
        assertEquals(3, j.events.value.size)
    }

    @Test fun theOldestLinesGoFirstWhenFull() {
        val j = NodeJournal()
        (1..JOURNAL_CAPACITY + 5).forEach { j.add(ev(it)) }
        assertEquals(JOURNAL_CAPACITY, j.events.value.size)
        assertEquals(JOURNAL_CAPACITY, j.pendingCount.value)
        // After capacity plus five adds, l1 to l5 were dropped, so the oldest pending line is l6.
        assertEquals("l6", j.drain(1).single().message)
    }
}
