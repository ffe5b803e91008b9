package yo.lib.gl.stage.landscape

import kotlin.math.acos
import kotlin.math.sqrt
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.c0.e_2
import rs.lib.mp.display.Container
import rs.lib.mp.event.Signal
import rs.lib.mp.json.JsonUtil
import yo.lib.gl.stage.sky.model.SkyModel

/**
 * A landscape's manifest: its picture's height and horizon level in pixels, and its water section.
 */
class LandscapeManifest {
    var height = 0
    var horizonLevel = 0f
    var water: WaterManifest? = null

    fun readJson(json: JsonObject) {
        height = JsonUtil.getFloat(json, "height", 0f).toInt()
        horizonLevel = JsonUtil.getFloat(json, "horizonLevel", 0f)
        water = (json["water"] as? JsonObject)?.let { WaterManifest().apply { readJson(it) } }
    }
}

class LandscapeInfo(val id: String, val manifest: LandscapeManifest)

/**
 * Whether the landscape plays (animates); onPlayChange tells when that changes.
 */
class Landscape {
    @JvmField
    val onPlayChange = Signal<Boolean>()
    var isPlay = false
        set(value) {
            if (field == value) return
            field = value
            onPlayChange.dispatch(value)
        }
}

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
        get() = localToGlobal(e_2(0f, info.manifest.horizonLevel)).b

    fun addPart(part: LandscapePart) {
        if (part is LandPart) land = part
        part.attach(this)
    }

    /**
     * The share of a shiner's disc (centre x, y and radius r in stage pixels) hidden below the horizon.
     */
    fun findShinerOcclusion(x: Float, y: Float, r: Float): Float {
        // The disc's segment beyond a line at distance d (in radii) from its centre has the share (acos d - d sqrt(1 - d^2)) / pi
        val d = ((globalHorizonLevel - y) / r).coerceIn(-1f, 1f)
        return ((acos(d) - d * sqrt(1 - d * d)) / Math.PI).toFloat()
    }
}
