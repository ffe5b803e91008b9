/*
 * Holds whether times use a 24-hour clock. get reads this from whether the locale's short time
 * pattern contains H, and falls back to 12-hour when that format is not a SimpleDateFormat.
 */
package rs.lib.mp.time

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale

class TimeFormatSettings(val is24Hour: Boolean) {
    companion object {
        /**
         * The clock of the default locale.
         */
        @JvmStatic
        fun get(): TimeFormatSettings {
            val format = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault())
            return TimeFormatSettings((format as? SimpleDateFormat)?.toPattern()?.contains('H') ?: false)
        }
    }
}
