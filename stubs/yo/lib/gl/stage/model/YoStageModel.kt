// Stand-in for the stage's models of weather, air, light and day that the landscape parts read:
// they hold the values a caller sets; onChange carries a YoStageModelDelta as its data.
package yo.lib.gl.stage.model

import kotlin.math.exp
import rs.lib.mp.event.DataEvent
import rs.lib.mp.event.Signal

class YoStageModel {
    class Value {
        var value = Float.NaN
    }

    /** Wind speed in m/s and the direction it comes from in degrees. */
    class Wind {
        @JvmField
        val speed = Value()

        @JvmField
        val direction = Value()
    }

    /** The clouds' cover, 0..1. */
    class Clouds {
        var cover = 0f
    }

    class Weather {
        @JvmField
        val wind = Wind()

        @JvmField
        val clouds = Clouds()
    }

    class MomentModel {
        @JvmField
        val weather = Weather()
    }

    class Day {
        var seasonId = "summer"
    }

    class Light {
        var ambientLightColor = 0xffffff
    }

    @JvmField
    val momentModel = MomentModel()

    @JvmField
    val air = AirModel()

    @JvmField
    val light = Light()
    val day = Day()

    @JvmField
    val onChange = Signal<DataEvent>()

    /** The wind along the screen, m/s. */
    var windSpeed2d = Float.NaN

    /** The colour of each material under white light; white when not set. */
    val materialColors = HashMap<String, Int>()

    val weather get() = momentModel.weather

    /**
     * Fills [transform] (multipliers r, g, b, offsets r, g, b) for a material at a distance in meters:
     * its colour under the ambient light, faded into the air colour by the mist.
     */
    fun findColorTransform(transform: FloatArray, distance: Float, material: String) {
        val mist = if (distance.isNaN()) 0f else 1 - exp(-AirModel.computeMistK(air.visibilityM) * distance)
        val color = materialColors[material] ?: 0xffffff
        for (i in 0..2) {
            val shift = 16 - 8 * i
            transform[i] = (color shr shift and 255) / 255f * (light.ambientLightColor shr shift and 255) / 255f * (1 - mist)
            transform[i + 3] = (air.color shr shift and 255) / 255f * mist
        }
    }
}

class YoStageModelDelta {
    @JvmField
    var all = false

    @JvmField
    var light = false

    @JvmField
    var weather = false
}

class AirModel {
    @JvmField
    var color = 0xffffff
    var visibilityM = 50000f

    companion object {
        /** The mist's extinction per meter for a visibility in meters (Koschmieder: 3.912 / visibility). */
        @JvmStatic
        fun computeMistK(visibilityM: Float) = 3.912f / visibilityM
    }
}
