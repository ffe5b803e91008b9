package yo.host.ui.location.organizer.weather

/**
 * Current weather of a place as the weather server gave it at loadTime.
 */
class LocationWeather(val temperature: Int, val condition: String, val loadTime: Long) {
    /**
     * Still fresh: loaded within the last FRESH_MS.
     */
    fun isUpdated(): Boolean = System.currentTimeMillis() - loadTime < FRESH_MS

    companion object {
        /**
         * 30 minutes = 1,800,000 ms; a load 29 minutes old is fresh, 31 is not.
         */
        const val FRESH_MS = 30 * 60 * 1000L
    }
}
