package rs.lib.mp.task

import android.os.Handler
import android.os.Looper
import rs.lib.mp.thread.ThreadController

/**
 * Builds a task on the given thread and runs it there; finishes on the thread that started it, as
 * the built task finished.
 */
class ThreadTask(private val thread: ThreadController, private val builder: TaskBuilder) : Task() {
    private var task: Task? = null

    override fun doStart() {
        // Captured on the starting thread, so the finish is posted back to that thread.
        val handler = Handler(Looper.myLooper() ?: Looper.getMainLooper())
        thread.post {
            val built = builder.build()
            task = built
            built.onFinishCallback = FinishCallback {
                handler.post {
                    val error = built.getError()
                    when {
                        built.isCancelled -> cancel()
                        error != null -> errorFinish(error)
                        else -> done()
                    }
                }
            }
            built.start()
        }
    }

    override fun doCancel() {
        // Null until the build runs; a task built after this cancel is ignored, since this one no
        // longer runs.
        val built = task ?: return
        thread.post { built.cancel() }
    }
}
