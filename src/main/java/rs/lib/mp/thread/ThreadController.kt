package rs.lib.mp.thread

import java.util.concurrent.Executors

/**
 * One background thread; post runs a block on it.
 */
class ThreadController(name: String) {
    /**
     * Daemon, so it never keeps the process alive; blocks run one at a time in post order.
     */
    private val executor = Executors.newSingleThreadExecutor { Thread(it, name).apply { isDaemon = true } }

    fun post(block: () -> Any?) {
        executor.execute { block() }
    }
}
