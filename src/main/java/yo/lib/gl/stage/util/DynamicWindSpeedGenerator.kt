package yo.lib.gl.stage.util

import android.os.Handler
import android.os.Looper
import java.util.Random
import kotlin.math.abs
import kotlin.math.sign
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal

/**
 * A value wandering around a base value within a radius. While playing it ticks fps times a second on
 * the main thread: each tick moves the value toward a target picked at random within the radius and
 * dispatches onChange when the value moved. The rate comes from the interpolation functor for the share
 * of the radius' span the value has to go, so every move takes about as long.
 */
class DynamicWindSpeedGenerator {
    /**
     * Maps a share 0..1 into min..max.
     */
    class SimpleInterpolationFunctor(private val min: Float, private val max: Float) {
        /**
         * With min 2 and max 6, t = 0.5 gives 4; t outside 0..1 is not clamped and extrapolates.
         */
        fun interpolate(t: Float) = min + (max - min) * t
    }

    @JvmField
    val onChange = Signal<Event>()
    var fps = 5
    var radius = 0f
    var interpolationFunctor = SimpleInterpolationFunctor(0f, 1f)
    var value = Float.NaN
        private set
    private var target = Float.NaN
    private var rate = 0f
    private val random = Random()
    private val handler = Handler(Looper.getMainLooper())
    private val tick = object : Runnable {
        override fun run() {
            step()
            // fps is read on every tick, so a change applies from the next delay: fps 5 waits 200
            // ms. fps 0 throws on the division.
            handler.postDelayed(this, 1000L / fps)
        }
    }

    /** A new base keeps the value and picks a new target on the next tick. */
    var baseValue = Float.NaN
        set(v) {
            field = v
            // Only the first base seeds the value; later ones keep it so the value drifts on
            // without a jump.
            if (value.isNaN()) value = v
            // Making target equal value makes the next tick pick a fresh target around the new
            // base.
            target = value
        }

    var isPlay = false
        set(v) {
            // A repeated true returns here, so a second tick chain is never posted.
            if (field == v) return
            field = v
            if (v) handler.postDelayed(tick, 1000L / fps) else handler.removeCallbacks(tick)
        }

    private fun step() {
        // Nothing moves until a base is set.
        if (baseValue.isNaN()) return
        if (value == target) {
            target = baseValue + (random.nextFloat() * 2 - 1) * radius
            // With the default functor every move takes 2 * radius seconds: radius 2 and a
            // distance of 1 give share 0.25, a rate of 0.25 per second and 4 s. Radius 0 gives
            // rate 0.
            rate = if (radius > 0) interpolationFunctor.interpolate(abs(target - value) / (2 * radius)) else 0f
        }
        val step = rate / fps
        // Snaps onto the target when within one step, so value == target holds exactly and a new
        // target is picked. The clamp keeps the value in the band after the base moves.
        val next = (if (abs(target - value) <= step) target else value + sign(target - value) * step)
            .coerceIn(baseValue - radius, baseValue + radius)
        // No event is sent when nothing moved, for example at rate 0.
        if (next == value) return
        value = next
        onChange.dispatch(Event())
    }

    fun dispose() {
        // Stops the tick chain before the listeners are dropped.
        isPlay = false
        onChange.removeAll()
    }
}
