package rs.lib.mp.time

import java.util.TimeZone

object TimeUtil {
    /**
     * The moment utcMs as the wall clock of the zone reads it, counted as if it were UTC.
     */
    @JvmStatic
    fun toLocalTime(utcMs: Long, timeZone: String?): Long =
        utcMs + TimeZone.getTimeZone(timeZone ?: "UTC").getOffset(utcMs)
}
