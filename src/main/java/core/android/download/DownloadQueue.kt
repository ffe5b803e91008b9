package core.android.download

import core.android.task.WaitTask
import rs.lib.mp.task.TaskEvent

/**
 * Limits the downloads running at once: a download beyond the limit first waits for a free slot.
 */
class DownloadQueue {
    private var running = 0
    private val waiting = ArrayDeque<WaitTask>()

    /**
     * Null when a slot is free, else a task that ends when one frees.
     */
    @Synchronized
    fun createWaitTask(): WaitTask? = if (running < MAX_RUNNING) null else WaitTask().also { waiting.add(it) }

    @Synchronized
    fun onDownloadStart(task: FileDownloadTask) {
        // Each start holds a slot until its task finishes.
        running++
        task.onFinishSignal.add { _: TaskEvent? -> onDownloadFinish() }
    }

    @Synchronized
    private fun onDownloadFinish() {
        // One finish frees one slot and wakes only the oldest waiter. That waiter is counted once
        // its download starts.
        running--
        waiting.removeFirstOrNull()?.done()
    }

    companion object {
        const val MAX_RUNNING = 3
        private val instance = DownloadQueue()

        @JvmStatic
        fun getInstance() = instance
    }
}
