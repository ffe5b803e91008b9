// Stand-in for the remote config service: the defaults only (weather shown in the location
// search, the ad rollout at 100 percent).
package yo.host

class RemoteConfig {
    private val defaults = mapOf<String, Any>("show_weather_in_location_search" to true, "ad_rollout_percent" to 100L)

    fun getBoolean(key: String): Boolean = defaults[key] as Boolean

    fun getLong(key: String): Long = defaults[key] as Long
}
