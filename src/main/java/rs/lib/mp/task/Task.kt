package rs.lib.mp.task

import rs.lib.mp.RsError
import rs.lib.mp.event.Signal

/**
 * A job that starts, may fail or be cancelled, and finishes once. A task whose user may retry
 * dispatches onErrorSignal with an error callback; a listener that consumes that event keeps the
 * task waiting until the callback is resolved.
 */
abstract class Task {
    fun interface FinishCallback {
        fun onFinish(event: TaskEvent)
    }

    /**
     * Resolve once: retry runs the task again, otherwise it finishes with its error.
     */
    inner class ErrorCallback {
        private var resolved = false

        fun resolve(retry: Boolean, isManual: Boolean) {
            if (resolved) return
            resolved = true
            if (retry) {
                this@Task.isManual = isManual
                retry()
            } else {
                // Finishes with the error kept from errorFinish.
                finish()
            }
        }
    }

    @JvmField
    val onStartSignal = Signal<TaskEvent>()
    @JvmField
    val onErrorSignal = Signal<TaskEvent>()
    @JvmField
    val onFinishSignal = Signal<TaskEvent>()

    @JvmField
    var onFinishCallback: FinishCallback? = null
    var name: String? = null
    var isManual = false
    var isRunning = false
        private set
    var isCancelled = false
        private set
    private var error: RsError? = null
    private var userCanRetryAfterError = false

    /**
     * A task that was never started also counts as a success.
     */
    val isSuccess: Boolean
        get() = !isRunning && !isCancelled && error == null

    fun getError(): RsError? = error

    fun setUserCanRetryAfterError(value: Boolean) {
        userCanRetryAfterError = value
    }

    fun start() {
        // Start clears cancel and error, so a finished task can be run again.
        isRunning = true
        isCancelled = false
        error = null
        onStartSignal.dispatch(TaskEvent(this))
        doStart()
    }

    fun retry() {
        error = null
        doRetry(false)
    }

    fun cancel() {
        // Cancelling an idle task does nothing; doCancel runs before the finish is reported.
        if (!isRunning) return
        isCancelled = true
        doCancel()
        finish()
    }

    fun done() {
        // Ignored when not running, so a late done after a cancel does nothing.
        if (isRunning) finish()
    }

    fun errorFinish(e: RsError) {
        // Ignored once finished, so a cancelled task never gains an error.
        if (!isRunning) return
        error = e
        val callback = if (userCanRetryAfterError) ErrorCallback() else null
        val event = TaskEvent(this, callback)
        onErrorSignal.dispatch(event)
        // Only a consumed event with a callback holds the task open; isRunning stays true until
        // resolve.
        if (callback != null && event.isConsumed) return
        finish()
    }

    private fun finish() {
        isRunning = false
        val event = TaskEvent(this)
        // The callback runs before the signal's listeners.
        onFinishCallback?.onFinish(event)
        onFinishSignal.dispatch(event)
    }

    protected open fun doStart() {
    }

    protected open fun doRetry(isGroupRetry: Boolean) {
        doStart()
    }

    protected open fun doCancel() {
    }

    override fun toString(): String = name ?: javaClass.simpleName
}
