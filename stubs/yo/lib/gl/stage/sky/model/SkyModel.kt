// Stand-in for the stage's sky model: the sun and moon as a caller places them, in stage pixels.
package yo.lib.gl.stage.sky.model

import rs.lib.mp.display.Point
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Signal
import yo.lib.gl.stage.model.YoStageModel

class SkyModel(@JvmField val stageModel: YoStageModel) {
    @JvmField
    val onChange = Signal<DeltaEvent>()
    val sunPoint = Point()
    val moonPoint = Point()
    var sunDiameter = 40f
    var moonDiameter = 30f
    var scale = 1f
    var sunColor = 0xffffff

    fun isCoveredWithClouds() = stageModel.weather.clouds.cover >= 1f

    fun getSunPointInsideStage(p: Point) {
        p.set(sunPoint.x, sunPoint.y)
    }

    fun getMoonPointInsideStage(p: Point) {
        p.set(moonPoint.x, moonPoint.y)
    }
}
