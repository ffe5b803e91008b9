package rs.lib.mp.time

import android.text.format.DateUtils

/**
 * Fractional zones work: 5.5 adds 19,800,000 ms.
 */
object TimeUtil {
    /**
     * The moment utcMs as a clock timeZone hours from UTC reads it, counted as if it were UTC.
     */
    @JvmStatic
    fun toLocalTime(utcMs: Long, timeZone: Float): Long = utcMs + (timeZone * DateUtils.HOUR_IN_MILLIS).toLong()
}
