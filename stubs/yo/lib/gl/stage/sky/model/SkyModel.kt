// Stand-in for the stage's sky model: the sun and moon as a caller places them, in stage pixels.
package yo.lib.gl.stage.sky.model

import rs.lib.mp.c0.e_2
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Signal
import yo.lib.gl.stage.model.YoStageModel

class SkyModel(@JvmField val stageModel: YoStageModel) {
    @JvmField
    val onChange = Signal<DeltaEvent>()
    val sunPoint = e_2()
    val moonPoint = e_2()
    var sunDiameter = 40f
    var moonDiameter = 30f
    var scale = 1f
    var sunColor = 0xffffff

    fun isCoveredWithClouds() = stageModel.weather.c.h() >= 1f

    fun getSunPointInsideStage(p: e_2) {
        p.a(sunPoint.a, sunPoint.b)
    }

    fun getMoonPointInsideStage(p: e_2) {
        p.a(moonPoint.a, moonPoint.b)
    }
}
