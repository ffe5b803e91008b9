/*
 * Posts a tick on the main looper at each wall-clock minute boundary while started. Each tick
 * schedules the next one, and stop removes the pending one.
 */
package yo.host.ui.location.organizer.time

import android.os.Handler
import android.os.Looper
import lib.android.lifecycle.EventValue

/**
 * Ticks on the main thread at the start of each minute while running.
 */
class TimeTicker {
    val onTick = EventValue<Any>()
    private val handler = Handler(Looper.getMainLooper())
    private var running = false
    private val tick = object : Runnable {
        override fun run() {
            onTick.post()
            schedule()
        }
    }

    fun isRunning(): Boolean = running

    fun start() {
        running = true
        schedule()
    }

    fun stop() {
        running = false
        handler.removeCallbacks(tick)
    }

    private fun schedule() {
        // Waits until the next minute boundary; for example, when now % 60000 is 5000, the delay
        // is 55000 ms.
        handler.postDelayed(tick, MINUTE_MS - System.currentTimeMillis() % MINUTE_MS)
    }

    companion object {
        const val MINUTE_MS = 60000L
    }
}
