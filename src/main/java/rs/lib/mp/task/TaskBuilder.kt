/*
 * Makes a new task on demand; ThreadTask calls it on its worker thread.
 */
package rs.lib.mp.task

fun interface TaskBuilder {
    fun build(): Task
}
