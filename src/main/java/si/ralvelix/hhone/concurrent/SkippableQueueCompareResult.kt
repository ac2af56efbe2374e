/*
 * The three verdicts an incoming element gives about a queued one, which steer how
 * LinkedSkippableQueue filters its deque.
 */
package si.ralvelix.hhone.concurrent

enum class SkippableQueueCompareResult {
    /**
     * Tells SkippableQueue to drop received element.
     */
    DROP,

    /**
     * Tells SkippableQueue to drop element in the queue.
     */
    SKIP,

    /**
     * Tells SkippableQueue to stop checking any elements in position before element.
     */
    BLOCK,
}
