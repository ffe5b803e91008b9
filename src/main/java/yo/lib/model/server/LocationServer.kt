/*
 * Builds the location server's request URLs. Each compose method passes a path and named
 * parameters to url, which joins them onto ServerConfig.serverUrl and URL-encodes each value as
 * UTF-8. One shared instance is reached through geti.
 */
package yo.lib.model.server

import app.core.server.api.config.ServerConfig
import java.net.URLEncoder

/**
 * The addresses of the location server's calls.
 */
class LocationServer {
    fun composeLocationSearchUrl(clientId: String, query: String, lang: String, limit: Int, type: String): String? =
        url("location/search", "q" to query, "lang" to lang, "limit" to limit, "type" to type, "cid" to clientId)

    fun composeLocationInfoUrl(id: String): String = url("location/info", "id" to id)

    fun composeNearestLocationUrl(latitude: Double, longitude: Double): String =
        url("location/nearest", "lat" to latitude, "lon" to longitude)

    fun composeWeatherUrl(id: String): String = url("weather/current", "id" to id)

    /**
     * Each value is turned into text with toString and then encoded, so "a b" becomes "a+b" and
     * 35.65 stays "35.65". Keys are used as written.
     */
    private fun url(path: String, vararg params: Pair<String, Any>) = ServerConfig.serverUrl + path + "?" +
        params.joinToString("&") { it.first + "=" + URLEncoder.encode(it.second.toString(), "UTF-8") }

    companion object {
        private val instance = LocationServer()

        @JvmStatic
        fun geti(): LocationServer = instance
    }
}
