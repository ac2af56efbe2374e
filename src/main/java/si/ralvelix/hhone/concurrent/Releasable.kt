/*
 * A single shutdown call that must fail later operations and unblock waiting ones.
 */
package si.ralvelix.hhone.concurrent

interface Releasable {
    /**
     * After released any operation to resource should fail or if there is current operation which is blocked, it
     * should unblock.
     */
    fun release()
}
