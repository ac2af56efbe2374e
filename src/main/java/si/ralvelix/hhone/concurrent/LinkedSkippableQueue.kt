/*
 * A blocking queue that thins out stale elements as new ones arrive. add lets each new element
 * judge the queued ones from newest to oldest, and take hands out the oldest survivor, waiting if
 * there is none. One reentrant lock guards the deque and the last taken element, and release wakes
 * every waiting taker so that it throws ReleasedException.
 */
package si.ralvelix.hhone.concurrent

import java.util.LinkedList
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

import si.ralvelix.hhone.concurrent.SkippableQueueCompareResult.BLOCK
import si.ralvelix.hhone.concurrent.SkippableQueueCompareResult.DROP
import si.ralvelix.hhone.concurrent.SkippableQueueCompareResult.SKIP

class LinkedSkippableQueue : SkippableQueue {
    private val deque = LinkedList<SkippableQueueElement>()
    private val modifyDequeLock = ReentrantLock()
    private val needElementCondition = modifyDequeLock.newCondition()
    /**
     * Kept so a new element can still be dropped against what a consumer already holds, after it
     * has left the deque.
     */
    private var lastElementTaken: SkippableQueueElement? = null
    private var released = false

    override fun release() {
        released = true
        modifyDequeLock.withLock {
            needElementCondition.signalAll()
        }
    }

    /**
     * @return Returns true if new task arrived and false if it was not added, as it was dropped!
     * @throws ReleasedException If queue was released.
     */
    @Throws(ReleasedException::class)
    override fun add(element: SkippableQueueElement): Boolean {
        modifyDequeLock.withLock {
            if (released)
                throw ReleasedException()

            if (skipAndDrop(element))
                return false

            deque.add(element)
            // Only one element was added, so waking a single waiting taker is enough.
            needElementCondition.signal()
            return true
        }
    }

    /**
     * @throws ReleasedException If queue was released.
     */
    @Throws(ReleasedException::class, InterruptedException::class)
    override fun take(): SkippableQueueElement {
        modifyDequeLock.withLock {
            if (released)
                throw ReleasedException()

            val task = deque.poll()
            if (task != null) {
                lastElementTaken = task
                return task
            }
            // After waking, the recursive call checks released and the deque again, so a release
            // or an empty wake-up is handled the same way as on entry.
            needElementCondition.await()
            return take()
        }
    }

    /**
     * @param element Element to compare with.
     * @return Returns true if received element should me dropped.
     */
    private fun skipAndDrop(element: SkippableQueueElement): Boolean {
        modifyDequeLock.withLock {
            var stopLookingForSkip = false
            var dropReceivedElement = false
            // Walks from newest to oldest. For a queue [A, B, C] and a new D, SKIP on C removes it
            // and BLOCK on B stops the scan, so D is appended after [A, B].
            val iterator = deque.descendingIterator()
            while (iterator.hasNext() && !stopLookingForSkip && !dropReceivedElement) {
                val currentElement = iterator.next()
                when (element.skippableCompareTo(currentElement)) {
                    DROP -> {
                        dropReceivedElement = true
                    }
                    SKIP -> {
                        iterator.remove()
                    }
                    BLOCK -> {
                        stopLookingForSkip = true
                    }
                }
            }

            // Only DROP matters against the last taken element, since it is no longer queued and
            // cannot be removed.
            if (lastElementTaken != null && !dropReceivedElement) {
                when (element.skippableCompareTo(lastElementTaken!!)) {
                    DROP -> {
                        dropReceivedElement = true
                    }
                    else -> {
                    }
                }
            }

            return dropReceivedElement
        }
    }

}
