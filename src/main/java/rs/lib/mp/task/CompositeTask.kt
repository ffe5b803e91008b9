/*
 * Keeps a queue of children and runs its head one at a time. next takes a child off the queue,
 * startChild listens for its finish and starts it, and onChildFinish moves on to the next child. A
 * child that is cancelled also cancels the group. A retry restarts the failed child, which is
 * still held in current.
 */
package rs.lib.mp.task

import rs.lib.mp.event.EventListener

/**
 * Runs its children one after another, also those added while it runs. A child's error ends the
 * group with that error unless the child was added as one that can fail.
 */
class CompositeTask : Task() {
    private class Child(val task: Task, val canFail: Boolean)

    private val children = ArrayList<Child>()
    private var current: Child? = null

    private val childFinish = EventListener<TaskEvent> { onChildFinish() }

    @JvmOverloads
    fun add(task: Task, canFail: Boolean = false, mode: String = SUCCESSIVE) {
        children.add(Child(task, canFail))
    }

    override fun doStart() {
        next()
    }

    override fun doRetry(isGroupRetry: Boolean) {
        val child = current
        if (child == null) next() else startChild(child)
    }

    override fun doCancel() {
        val child = current ?: return
        current = null
        child.task.onFinishSignal.remove(childFinish)
        child.task.cancel()
    }

    private fun next() {
        if (children.isEmpty()) {
            // An empty queue finishes the group successfully, and so does a group given no
            // children at all.
            done()
            return
        }
        startChild(children.removeAt(0))
    }

    private fun startChild(child: Child) {
        current = child
        child.task.onFinishSignal.add(childFinish)
        child.task.start()
    }

    private fun onChildFinish() {
        val child = current ?: return
        // Removed on every finish, because startChild adds the listener again on a retry; keeping
        // it would register it twice.
        child.task.onFinishSignal.remove(childFinish)
        val task = child.task
        val error = task.getError()
        when {
            task.isCancelled -> cancel()
            error != null && !child.canFail -> errorFinish(error)
            else -> {
                current = null
                next()
            }
        }
    }

    companion object {
        const val SUCCESSIVE = "successive"
    }
}
