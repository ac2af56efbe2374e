/*
 * Runs a task over and over on an executor, sleeping period milliseconds after each run, under a
 * three-state machine guarded by the instance lock. start submits the loop once and stop only
 * requests an end. The loop finishes the stop itself by checking the state before every run.
 */
package si.ralvelix.hhone.concurrent

import java.util.concurrent.Executor

class CyclicTaskExecutor(val task: Runnable,
                         val period: Long,
                         val executor: Executor = FAIR_THREAD_POOL) {

    private val coreTask = Runnable {
        try {
            // checkStop is checked before each run, so a stop takes effect only after the current
            // run and its sleep end.
            while (!checkStop()) {
                task.run()
                Thread.sleep(period)
            }
        } catch (e: Throwable) {
            // A failed task or an interrupted sleep ends the cycle, so a later start runs it again
            synchronized(this) { state = States.STOPPED }
            throw e
        }
    }
    var state = States.STOPPED
        @Synchronized get
        private set

    enum class States {
        STOPPED,
        STOPPING,
        RUNNING
    }

    @Synchronized
    fun start() {
        when (state) {
            States.STOPPED -> {
                state = States.RUNNING
                executor.execute(coreTask)
            }
            // The old loop is still alive, so setting RUNNING again keeps it going without
            // submitting a second copy.
            States.STOPPING -> {
                state = States.RUNNING
            }
            States.RUNNING -> {
            }
        }
    }

    @Synchronized
    fun stop() {
        if (state == States.RUNNING) {
            state = States.STOPPING
        }
    }

    @Synchronized
    private fun checkStop(): Boolean {
        return when (state) {
            States.STOPPED -> true
            States.STOPPING -> {
                state = States.STOPPED
                true
            }
            States.RUNNING -> false
        }
    }
}
