/*
 * Elements put in a SkippableQueue implement one comparison, called on the incoming element
 * against each queued element from newest first, and then against the last taken one.
 */
package si.ralvelix.hhone.concurrent

interface SkippableQueueElement {
    /**
     * @receiver Element that should go into SkippableQueue.
     * @param nextElement Element examined in the SkippableQueue.
     * @return Returns drop when this element should be dropped. Returns skip when nextElement should be removed from buffer.
     * Return block when checking should stop for elements before nextElement.
     */
    fun skippableCompareTo(nextElement: SkippableQueueElement): SkippableQueueCompareResult
}
