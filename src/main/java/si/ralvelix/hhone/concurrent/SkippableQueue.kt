package si.ralvelix.hhone.concurrent

/**
 * Queue is inteded for handling device to android data transfer. So when new data arrives from device all outdated data
 * should be ereased from the buffer, so user can see latest data.
 */
interface SkippableQueue : Releasable {
    /**
     * @return Returns true if new task arrived and false if it was not added, as it was dropped!
     * @throws ReleasedException If queue was released.
     */
    fun add(element: SkippableQueueElement): Boolean

    /**
     * @throws ReleasedException If queue was released.
     */
    @Throws(ReleasedException::class, InterruptedException::class)
    fun take(): SkippableQueueElement
}
