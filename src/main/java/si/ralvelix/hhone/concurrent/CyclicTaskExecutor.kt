package si.ralvelix.hhone.concurrent

import java.util.concurrent.Executor

class CyclicTaskExecutor(val task: Runnable,
                         val period: Long,
                         val executor: Executor = FAIR_THREAD_POOL) {

    private val coreTask = Runnable {
        while (!checkStop()) {
            task.run()
            Thread.sleep(period)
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
