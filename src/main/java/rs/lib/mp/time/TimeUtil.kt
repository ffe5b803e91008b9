package rs.lib.mp.time

object TimeUtil {
    /**
     * The moment utcMs as a clock timeZone hours from UTC reads it, counted as if it were UTC.
     */
    @JvmStatic
    fun toLocalTime(utcMs: Long, timeZone: Float): Long = utcMs + (timeZone * 3600000).toLong()
}
