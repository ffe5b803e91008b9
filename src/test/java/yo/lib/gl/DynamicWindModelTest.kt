/*
 * Samples DynamicWindModel's speed for 300 steps of 200 ms on the main looper and checks its
 * range: around the stage wind when no speed is reported, and within the reported excess over the
 * base when there is one.
 */
package yo.lib.gl

import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.event.EventListener
import yo.lib.gl.stage.model.YoStageModel
import yo.lib.gl.stage.util.DynamicWindModel

@RunWith(RobolectricTestRunner::class)
class DynamicWindModelTest {
    /**
     * Counts onChange events raised during speeds(); each test runs on a new instance of this
     * class, so the count starts at 0.
     */
    private var changes = 0

    /** The speeds of 60 s at 5 ticks a second. */
    private fun speeds(base: Float, reported: Float): List<Float> {
        val model = YoStageModel()
        model.windSpeed2d = base
        model.weather.wind.speed.value = reported
        val wind = DynamicWindModel()
        wind.onChange.add(EventListener<Any?> { changes++ })
        wind.setStageModel(model)
        wind.setPlay(true)
        return List(300) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            wind.speed
        }.also { wind.dispose() }
    }

    @Test
    fun speedFluctuatesAroundTheStageWind() {
        // With base 10 and a NaN reported speed, every sample stays in 8..12 and over 50 distinct
        // values occur.
        val speeds = speeds(10f, Float.NaN)
        assertTrue(speeds.all { it in 8f..12f } && speeds.toSet().size > 50 && changes > 50)
    }

    @Test
    fun radiusIsTheReportedExcessOverTheBase() {
        val gusts = speeds(5f, 8f)
        // Base 5, reported 8: the radius is 8 − 5 = 3, so samples stay in 5 ± 3 = 2..8, and some
        // pass 6.2.
        assertTrue(gusts.all { it in 2f..8f } && gusts.any { it > 6.2f })
    }
}
