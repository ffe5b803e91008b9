package yo.lib.mp.model.location

import android.content.Context
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import rs.lib.mp.task.Task
import yo.host.geolocation.GeoLocationMonitor
import yo.host.geolocation.GeoLocationRequestTask

/**
 * The app's places: home (a fixed id, or the geolocated place while geolocation is on), the
 * selected location, the recents in order with the favorites first, and the info of each. All of
 * it is kept in SharedPreferences.
 */
class LocationManager(private val context: Context) {
    private val prefs = context.getSharedPreferences("locations", Context.MODE_PRIVATE)
    private var fixedHomeId: String? = null
    private var geoLocationEnabled = false
    private var geoLocationInfo: LocationInfo? = null
    /**
     * Starts on the home alias, so a fresh install selects home.
     */
    private var selectedId: String? = LocationId.HOME
    private val recents = ArrayList<String>()
    private val favorites = HashSet<String>()
    private val monitor by lazy { GeoLocationMonitor(context) }

    init {
        // Saved state is all or nothing: every key below is required, and a missing one throws.
        val state = prefs.getString("state", null)?.let { Json.parseToJsonElement(it).jsonObject }
        if (state != null) {
            // Infos go into the shared collection before any id is resolved against it.
            state["infos"]!!.jsonArray.forEach { LocationInfoCollection.put(LocationInfo.fromJson(it.jsonObject)) }
            fixedHomeId = state["home"]!!.jsonPrimitive.contentOrNull
            geoLocationEnabled = state["geolocation"]!!.jsonPrimitive.content.toBoolean()
            selectedId = state["selected"]!!.jsonPrimitive.contentOrNull
            state["recents"]!!.jsonArray.mapTo(recents) { it.jsonPrimitive.content }
            state["favorites"]!!.jsonArray.mapTo(favorites) { it.jsonPrimitive.content }
        }
        // Resumes the geolocation lookup after a restart when it was on.
        if (geoLocationEnabled) trackGeoLocation()
    }

    /**
     * Only the fixed id counts. With geolocation on, home is set once a place is found and
     * applied.
     */
    fun isHomeSet(): Boolean = fixedHomeId != null

    fun getFixedHomeId(): String? = fixedHomeId

    fun setFixedHomeId(id: String?) {
        fixedHomeId = LocationId.normalize(id)
        save()
    }

    fun isGeoLocationEnabled(): Boolean = geoLocationEnabled

    /**
     * Turning geolocation on looks for the place at the device's location; once found it is home.
     */
    fun setGeoLocationEnabled(value: Boolean) {
        // A lookup starts only on a change from off to on, so repeated calls start no second one.
        if (value && !geoLocationEnabled) trackGeoLocation()
        geoLocationEnabled = value
        save()
    }

    private fun trackGeoLocation() {
        val task = GeoLocationRequestTask(monitor)
        // A lookup that found no place leaves everything unchanged.
        task.onFinishCallback = Task.FinishCallback { task.locationInfo?.let { setGeoLocationInfo(it) } }
        task.start()
    }

    fun getGeoLocationMonitor(): GeoLocationMonitor = monitor

    /**
     * A place found for the device's location; while geolocation is on it becomes home.
     */
    fun setGeoLocationInfo(info: LocationInfo) {
        LocationInfoCollection.put(info)
        geoLocationInfo = info
        // apply rather than save, so home follows the new place while geolocation is on.
        apply()
    }

    /**
     * "#home" is resolved to the home id; other ids stay as they are.
     */
    fun resolveId(id: String?): String? = if (id == LocationId.HOME) fixedHomeId else id

    fun getResolvedHomeId(): String? = resolveId(LocationId.HOME)

    fun getSelectedId(): String? = selectedId

    fun getSelectedLocation(): LocationInfo? = LocationInfoCollection.find(resolveId(selectedId))

    /**
     * Selects a location; a place other than home goes first among the recents.
     */
    fun setSelectedId(id: String?) {
        selectedId = id
        // The home alias never enters the recents.
        if (id != null && id != LocationId.HOME) addRecent(id, null)
        save()
    }

    fun isLocationKnown(id: String?): Boolean = LocationInfoCollection.find(resolveId(id)) != null

    fun getRecentIds(): List<String> = ArrayList(recents)

    fun isFavorite(id: String?): Boolean = id in favorites

    /**
     * Puts the location first among the recents that are not favorites; a favorite keeps its place.
     */
    fun addRecent(id: String, callback: RecentMoveCallback?) {
        // A favorite keeps its index (0 if not listed yet). Any other id goes right after the
        // favorites: with favorites A, B and recents [A, B, C, D], adding D gives [A, B, D, C].
        move(id, if (id in favorites) recents.indexOf(id).takeIf { it != -1 } ?: 0 else favoriteCount(id), callback)
    }

    /**
     * A new favorite goes last among the favorites; one that is no longer a favorite goes first
     * after them.
     */
    fun setFavorite(id: String, value: Boolean, callback: RecentMoveCallback?) {
        if (value) favorites.add(id) else favorites.remove(id)
        // favoriteCount leaves out id itself. Favoriting C in [A*, B, C] gives [A*, C*, B];
        // unfavoriting A in [A*, C*, B] gives [C*, A, B]. An id not yet listed is added.
        move(id, favoriteCount(id), callback)
    }

    fun swapRecents(id1: String, id2: String) {
        val i1 = recents.indexOf(id1)
        val i2 = recents.indexOf(id2)
        // When either id is missing, the order and the saved state stay as they are.
        if (i1 == -1 || i2 == -1) return
        recents[i1] = id2
        recents[i2] = id1
        save()
    }

    /**
     * Drops the location from the recents and favorites; a selected one gives way to home.
     */
    fun removeLocation(id: String) {
        recents.remove(id)
        favorites.remove(id)
        // The selection falls back to the home alias, never to null.
        if (selectedId == id) selectedId = LocationId.HOME
        save()
    }

    fun rename(id: String, name: String) {
        // Throws IllegalStateException when no info is known for the resolved id; "#home" renames
        // the home place.
        LocationInfoCollection.get(resolveId(id)).setName(name)
        save()
    }

    fun invalidate() {
        // A place already held is kept; the monitor's is taken only when none is held.
        geoLocationInfo = geoLocationInfo ?: monitor.getLocationInfo()
    }

    /**
     * Settles home: while geolocation is on, the geolocated place is home; then saves.
     */
    fun apply() {
        val info = geoLocationInfo
        // Without a found place, the fixed home stays as it is.
        if (geoLocationEnabled && info != null) fixedHomeId = info.getId()
        save()
    }

    /**
     * Counts the favorites among the recents, without except, so an id's own position doesn't
     * shift its target.
     */
    private fun favoriteCount(except: String) = recents.count { it in favorites && it != except }

    private fun move(id: String, to: Int, callback: RecentMoveCallback?) {
        val from = recents.indexOf(id)
        recents.remove(id)
        // Clamped because the target may lie past the shortened list's end: moving to 5 in a list
        // of 3 appends.
        recents.add(to.coerceAtMost(recents.size), id)
        save()
        // from is -1 when the id was not among the recents before.
        callback?.onMoved(from, recents.indexOf(id), id)
    }

    private fun save() {
        // Only the infos of listed places are saved: the recents, the fixed home and the resolved
        // selection. distinct drops the overlap.
        val ids = recents + listOfNotNull(fixedHomeId, resolveId(selectedId))
        val state = JsonObject(mapOf(
            "infos" to JsonArray(ids.distinct().mapNotNull { LocationInfoCollection.find(it)?.toJson() }),
            "home" to JsonPrimitive(fixedHomeId),
            "geolocation" to JsonPrimitive(geoLocationEnabled),
            "selected" to JsonPrimitive(selectedId),
            "recents" to JsonArray(recents.map { JsonPrimitive(it) }),
            "favorites" to JsonArray(favorites.map { JsonPrimitive(it) })))
        // apply writes in the background; the in-memory state is already current.
        prefs.edit().putString("state", state.toString()).apply()
    }
}
