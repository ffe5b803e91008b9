package yo.lib.gl.stage.landscape

import kotlin.math.acos
import kotlin.math.sqrt
import rs.lib.mp.display.Container
import rs.lib.mp.display.Point
import yo.lib.gl.stage.sky.model.SkyModel

/**
 * A landscape on the stage: the container of its display objects, its parts, its land and its sky.
 */
class LandscapeView(val info: LandscapeInfo, val skyModel: SkyModel) : Container() {
    val landscape = Landscape()

    @JvmField
    var land: LandPart? = null

    val stageModel
        get() = skyModel.stageModel

    /** The manifest's horizon level in stage pixels. */
    val globalHorizonLevel: Float
        get() = localToGlobal(Point(0f, info.manifest.horizonLevel)).y

    fun addPart(part: LandscapePart) {
        // The last LandPart added becomes the land. It is set before attach, so the part's
        // doAttach already finds it.
        if (part is LandPart) land = part
        part.attach(this)
    }

    /**
     * The share of a shiner's disc (centre x, y and radius r in stage pixels) hidden below the horizon.
     */
    fun findShinerOcclusion(x: Float, y: Float, r: Float): Float {
        // The disc's segment beyond a line at distance d (in radii) from its centre has the share (acos d - d sqrt(1 - d^2)) / pi
        val d = ((globalHorizonLevel - y) / r).coerceIn(-1f, 1f)
        // d = 0 (horizon through the centre) gives 0.5, d = 1 gives 0 and d = -1 gives 1; the
        // clamp keeps a far-off disc at exactly 0 or 1.
        return ((acos(d) - d * sqrt(1 - d * d)) / Math.PI).toFloat()
    }
}
