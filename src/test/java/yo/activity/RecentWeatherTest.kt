/*
 * Checks that favorites in time zones other than home show their weather and a local time that is
 * refreshed when the main looper's clock moves on a minute, and that with the server down no
 * weather is shown. Tokyo's expected time is formatted with a fixed offset of 9 hours from UTC.
 */
package yo.activity

import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.time.TimeFormat
import rs.lib.mp.time.TimeFormatSettings
import rs.lib.mp.time.TimeUtil
import yo.app.R

@RunWith(RobolectricTestRunner::class)
class RecentWeatherTest {
    private val screen = LocationScreen()

    @After
    fun stop() = screen.server.stop()

    /**
     * Formats a UTC time at Tokyo's +9 offset, hour and minute as the row is expected to show it.
     */
    private fun tokyoAt(utcMs: Long) = TimeFormat.formatTime(TimeFormatSettings.get(), TimeUtil.toLocalTime(utcMs, 9f), false, true, false)

    private fun shown(title: String) = screen.row(screen.activity, title)!!.findViewById<TextView>(R.id.weather)

    @Test
    fun favoritesInOtherZonesShowTheirWeatherAndLocalTimeEachMinute() {
        screen.seed("Paris", listOf("Berlin", "Tokyo", "London"), listOf("London", "Tokyo", "Berlin")).open()
        val tokyo = screen.items[2]!!
        screen.waitFor { screen.items.drop(1).all { it!!.weather != null } }
        assertEquals("${tokyo.weather!!.temperature}° ${tokyo.weather!!.condition}", shown("Tokyo, JP").text)

        val now = System.currentTimeMillis()
        // The row may have been filled before the clock crossed into a new minute, so either the
        // previous minute or this one is accepted.
        assertTrue(tokyo.time in listOf(tokyoAt(now - 60000), tokyoAt(now)))
        assertEquals("Berlin shares the home's zone", null, screen.items[3]!!.time)
        // Overwriting the time makes the next assertion see a refresh rather than the value set
        // when the screen opened.
        tokyo.time = "a minute ago"
        screen.idle(60000)
        assertEquals(tokyoAt(System.currentTimeMillis()), screen.row(screen.activity, "Tokyo, JP")!!.findViewById<TextView>(R.id.time).text)
    }

    @Test
    fun withTheServerDownFavoritesShowNoWeather() {
        screen.server.stop()
        screen.seed("Paris", listOf("Tokyo"), listOf("Tokyo")).open()
        // Waits until the failed load is over before checking that no weather was set and the
        // weather view is hidden.
        screen.waitFor { !screen.items[1]!!.isWeatherLoading }
        assertEquals(null, screen.items[1]!!.weather)
        assertEquals(false, shown("Tokyo, JP").isShown)
    }
}
