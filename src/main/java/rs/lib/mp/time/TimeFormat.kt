/*
 * Builds a SimpleDateFormat pattern from the flags and formats it in UTC, because toLocalTime has
 * already shifted the moment by the zone offset.
 */
package rs.lib.mp.time

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

object TimeFormat {
    /**
     * Formats a local time from TimeUtil.toLocalTime, e.g. "9:05 PM" or "21:05".
     */
    @JvmStatic
    fun formatTime(settings: TimeFormatSettings, localTime: Long, showSeconds: Boolean, showAmPm: Boolean,
                   padHours: Boolean): String {
        var pattern = if (settings.is24Hour) "H" else "h"
        // Doubling the hour letter pads it: "HH" gives "09" where "H" gives "9".
        if (padHours) pattern += pattern
        pattern += ":mm"
        if (showSeconds) pattern += ":ss"
        if (showAmPm && !settings.is24Hour) pattern += " a"
        val format = SimpleDateFormat(pattern, Locale.getDefault())
        format.timeZone = TimeZone.getTimeZone("UTC")
        return format.format(localTime)
    }
}
