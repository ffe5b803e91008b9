/*
 * Carries the task, plus an error callback only when the user may retry.
 */
package rs.lib.mp.task

import rs.lib.mp.event.Event

class TaskEvent(private val task: Task, private val errorCallback: Task.ErrorCallback? = null) : Event() {
    fun getTask(): Task = task

    fun getErrorCallback(): Task.ErrorCallback? = errorCallback
}
