package rs.lib.mp.json

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.floatOrNull

object JsonUtil {
    /**
     * The string under key; null when it is missing or not a string.
     */
    @JvmStatic
    fun getString(json: JsonObject, key: String): String? =
        (json[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

    /**
     * Missing, non-numeric or non-primitive values give defaultValue; a numeric string like "1.5"
     * still parses.
     */
    @JvmStatic
    fun getFloat(json: JsonObject, key: String, defaultValue: Float): Float =
        (json[key] as? JsonPrimitive)?.floatOrNull ?: defaultValue
}
