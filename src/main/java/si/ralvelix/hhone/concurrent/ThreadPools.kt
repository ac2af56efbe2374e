/*
 * Two shared executors: an on-demand cached pool, and a work-stealing pool whose parallelism
 * equals the processor count.
 */
package si.ralvelix.hhone.concurrent

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

val FAIR_THREAD_POOL: ExecutorService = Executors.newCachedThreadPool()
val CPU_BOUND_THREAD_POOL: ExecutorService = Executors.newWorkStealingPool()
