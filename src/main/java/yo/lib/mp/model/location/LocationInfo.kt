/*
 * Holds one place and converts it to and from a JSON object with the keys id, name, country,
 * timezone, lat and lon. fromJson passes the id through LocationId.normalize, so a "gn:" prefix is
 * dropped before the instance is built. toJson writes the id as it is stored. Only the name can
 * change after construction.
 */
package yo.lib.mp.model.location

import java.util.TimeZone
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonPrimitive

/**
 * A place as the location server describes it.
 */
class LocationInfo(private val id: String, private var name: String, val country: String, private val timeZone: String,
                   val latitude: Double, val longitude: Double) {
    fun getId(): String? = id

    fun getName(): String = name

    fun setName(value: String) {
        name = value
    }

    /**
     * The zone's offset from UTC now, in hours.
     */
    fun getTimeZone(): Float = TimeZone.getTimeZone(timeZone).getOffset(System.currentTimeMillis()) / 3600000f

    /**
     * Joins the name and the country with a comma, as in "London, GB".
     */
    fun formatTitle(): String = "$name, $country"

    fun toJson() = JsonObject(mapOf("id" to JsonPrimitive(id), "name" to JsonPrimitive(name), "country" to JsonPrimitive(country),
        "timezone" to JsonPrimitive(timeZone), "lat" to JsonPrimitive(latitude), "lon" to JsonPrimitive(longitude)))

    companion object {
        fun fromJson(json: JsonObject): LocationInfo {
            // getValue throws NoSuchElementException for a missing key, and jsonPrimitive throws
            // for a value that is not a primitive.
            fun text(key: String) = json.getValue(key).jsonPrimitive.content
            return LocationInfo(LocationId.normalize(text("id"))!!, text("name"), text("country"), text("timezone"),
                json.getValue("lat").jsonPrimitive.double, json.getValue("lon").jsonPrimitive.double)
        }
    }
}
