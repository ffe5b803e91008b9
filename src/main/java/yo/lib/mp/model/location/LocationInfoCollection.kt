package yo.lib.mp.model.location

/**
 * The infos of the places the app knows, by id.
 */
object LocationInfoCollection {
    private val infos = HashMap<String, LocationInfo>()

    /**
     * Lookups normalize the id, so " gn:123" finds the info stored as "123".
     */
    @JvmStatic
    fun find(id: String?): LocationInfo? = infos[LocationId.normalize(id)]

    @JvmStatic
    fun get(id: String?): LocationInfo = find(id) ?: throw IllegalStateException("No info for location $id")

    @JvmStatic
    fun put(info: LocationInfo) {
        infos[info.getId()!!] = info
    }
}
