package yo.lib.mp.model.location

/**
 * Told where a location moved among the recents, as positions in LocationManager.getRecentIds().
 */
interface RecentMoveCallback {
    /**
     * from is -1 when the location was not among the recents before the move.
     */
    fun onMoved(from: Int, to: Int, locationId: String)
}
