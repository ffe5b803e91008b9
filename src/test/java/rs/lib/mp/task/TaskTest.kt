/*
 * Checks Task's finishing rules with tasks that finish synchronously inside start. A consumed
 * error keeps the task running until its error callback is resolved. Giving up, or leaving the
 * error unconsumed, finishes the task with that error. Repeated cancels finish the task only once.
 * A CompositeTask starts children added while it runs and stops at the first child that fails.
 */
package rs.lib.mp.task

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import rs.lib.mp.RsError

class TaskTest {
    /** Fails the given number of times, then succeeds. */
    private class FlakyTask(private var failures: Int) : Task() {
        /**
         * Counts calls to doStart, so each retry shows up as one more start.
         */
        var starts = 0

        override fun doStart() {
            starts++
            if (failures-- > 0) errorFinish(RsError("down")) else done()
        }
    }

    private fun finishes(task: Task): MutableList<TaskEvent> {
        val events = ArrayList<TaskEvent>()
        // Collects every finish event, so a test can check that the task finished exactly once.
        task.onFinishSignal.add { e: TaskEvent? -> events.add(e!!) }
        return events
    }

    @Test
    fun consumedErrorWaitsUntilResolved() {
        val task = FlakyTask(2)
        task.setUserCanRetryAfterError(true)
        var pending: TaskEvent? = null
        // Consuming the event holds the task in its error state without finishing it. The event is
        // kept so the test can resolve it later.
        task.onErrorSignal.add { e: TaskEvent? -> e!!.consume(); pending = e }
        val finished = finishes(task)
        task.start()
        assertTrue(task.isRunning)
        assertTrue(finished.isEmpty())

        // Resolving with true retries. The second start fails again, so there is still no finish
        // event.
        pending!!.getErrorCallback()!!.resolve(true, true)
        assertEquals(2, task.starts)
        assertTrue(finished.isEmpty())

        // The third start comes after both failures, so the task finishes once, with success.
        pending!!.getErrorCallback()!!.resolve(true, true)
        assertEquals(3, task.starts)
        assertEquals(1, finished.size)
        assertTrue(task.isSuccess)
    }

    @Test
    fun givingUpOrNotConsumingFinishesWithTheError() {
        val waiting = FlakyTask(1)
        waiting.setUserCanRetryAfterError(true)
        waiting.onErrorSignal.add { e: TaskEvent? -> e!!.consume() }
        val finished = finishes(waiting)
        var callback: Task.ErrorCallback? = null
        // Captures the callback from the same error event, which the first listener consumed.
        waiting.onErrorSignal.add { e: TaskEvent? -> callback = e!!.getErrorCallback() }
        waiting.start()
        // Resolving with false gives up, and the task finishes with the original error.
        callback!!.resolve(false, true)
        assertEquals(1, finished.size)
        assertEquals("down", waiting.getError()!!.message)

        val unconsumed = FlakyTask(1)
        unconsumed.setUserCanRetryAfterError(true)
        val finished2 = finishes(unconsumed)
        // No listener consumes the error, so start ends the task at once even though retries are
        // allowed.
        unconsumed.start()
        assertEquals(1, finished2.size)
        assertFalse(unconsumed.isSuccess)
    }

    @Test
    fun cancelFinishesOnceAsCancelled() {
        val task = object : Task() {}
        val finished = finishes(task)
        task.start()
        // The second cancel and the later done must add no finish event and set no error.
        task.cancel()
        task.cancel()
        task.done()
        assertEquals(1, finished.size)
        assertTrue(task.isCancelled)
        assertNull(task.getError())
    }

    @Test
    fun compositeRunsChildrenAddedWhileRunningAndStopsAtAnError() {
        val group = CompositeTask()
        val late = FlakyTask(0)
        val first = FlakyTask(0)
        // The first child's finish adds another child while the group is running, and the group
        // must start that child before it finishes.
        first.onFinishCallback = Task.FinishCallback { group.add(late) }
        group.add(first)
        val finished = finishes(group)
        group.start()
        assertEquals(1, late.starts)
        assertTrue(group.isSuccess)
        assertEquals(1, finished.size)

        val failing = CompositeTask()
        val after = FlakyTask(0)
        // This child fails on its only start, so the group ends with its error and the next child
        // never starts.
        failing.add(FlakyTask(1))
        failing.add(after)
        failing.start()
        assertEquals("down", failing.getError()!!.message)
        assertEquals(0, after.starts)
    }
}
