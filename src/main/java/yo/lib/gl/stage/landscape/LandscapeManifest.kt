package yo.lib.gl.stage.landscape

import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtil

/**
 * A landscape's manifest: its picture's height and horizon level in pixels, and its water section.
 */
class LandscapeManifest {
    var height = 0
    var horizonLevel = 0f
    var water: WaterManifest? = null

    fun readJson(json: JsonObject) {
        // Read as a float and truncated toward zero, so a height of 1079.9 becomes 1079.
        height = JsonUtil.getFloat(json, "height", 0f).toInt()
        horizonLevel = JsonUtil.getFloat(json, "horizonLevel", 0f)
        // A missing or non-object water entry leaves water null.
        water = (json["water"] as? JsonObject)?.let { WaterManifest().apply { readJson(it) } }
    }
}
