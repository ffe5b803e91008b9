// Stand-in for the app's servers (location search, location info and reverse geocoding, current
// weather, app-data files): a small HTTP server on this machine that answers from places.tsv and
// serves the files under stubs/appdata.
package stub

import app.core.server.api.config.ServerConfig
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Calendar
import java.util.TimeZone
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class StubServer private constructor(private val server: HttpServer) {
    class Place(val id: String, val name: String, val country: String, val timeZone: String,
                val lat: Double, val lon: Double, val featureCode: String)

    val port: Int
        get() = server.address.port

    fun stop() {
        server.stop(0)
    }

    companion object {
        private val root = File(System.getProperty("stub.dir", "stubs"))

        val places: List<Place> by lazy {
            File(root, "stub/places.tsv").readLines().filter { it.isNotBlank() && !it.startsWith("#") }.map {
                val f = it.split('\t')
                Place(f[0], f[1], f[2], f[3], f[4].toDouble(), f[5].toDouble(), f[6])
            }
        }

        /**
         * Starts on the given port (0: a free one) and points ServerConfig at it.
         */
        @JvmStatic
        @JvmOverloads
        fun start(port: Int = 0): StubServer {
            val server = HttpServer.create(InetSocketAddress("localhost", port), 0)
            server.createContext("/location/search") { answer(it) { q -> JsonArray(search(q)) } }
            server.createContext("/location/info") { answer(it) { q -> find(q["id"])?.let { p -> info(p) } } }
            server.createContext("/location/nearest") { answer(it) { q -> info(nearest(q["lat"]!!.toDouble(), q["lon"]!!.toDouble())) } }
            server.createContext("/weather/current") { answer(it) { q -> find(q["id"])?.let { p -> weather(p) } } }
            server.createContext("/appdata/") { file(it) }
            server.start()
            val stub = StubServer(server)
            ServerConfig.serverUrl = "http://localhost:${stub.port}/"
            ServerConfig.appdataUrl = "http://localhost:${stub.port}/appdata/"
            return stub
        }

        /** Ids come as "123" or "gn:123". */
        fun find(id: String?): Place? = places.firstOrNull { it.id == id?.removePrefix("gn:") }

        /** Places whose name or a word of it starts with the query, at most limit. */
        private fun search(q: Map<String, String>): List<JsonElement> {
            val query = q["q"].orEmpty().trim().lowercase()
            val limit = q["limit"]?.toInt() ?: 30
            return places.filter { p -> query.isNotEmpty() && (p.name.lowercase().split(' ', '-') + p.name.lowercase()).any { it.startsWith(query) } }
                .take(limit).map { p ->
                    JsonObject(mapOf("geoname_id" to JsonPrimitive("gn:" + p.id), "value" to JsonPrimitive(p.name + ", " + p.country),
                        "feature_code" to JsonPrimitive(p.featureCode)))
                }
        }

        fun nearest(lat: Double, lon: Double): Place = places.minBy { p ->
            val dLon = (p.lon - lon) * cos(Math.toRadians((p.lat + lat) / 2))
            sqrt((p.lat - lat).pow(2) + dLon.pow(2))
        }

        private fun info(p: Place) = JsonObject(mapOf("id" to JsonPrimitive(p.id), "name" to JsonPrimitive(p.name),
            "country" to JsonPrimitive(p.country), "timezone" to JsonPrimitive(p.timeZone), "lat" to JsonPrimitive(p.lat),
            "lon" to JsonPrimitive(p.lon), "feature_code" to JsonPrimitive(p.featureCode)))

        /**
         * Temperature from the latitude, the season of its hemisphere and the hour of its zone;
         * the sky from the temperature.
         */
        private fun weather(p: Place): JsonObject {
            val now = Calendar.getInstance(TimeZone.getTimeZone(p.timeZone))
            val season = cos(2 * PI * (now.get(Calendar.DAY_OF_YEAR) - 200) / 365.0) * if (p.lat >= 0) 1 else -1
            val day = -cos(2 * PI * (now.get(Calendar.HOUR_OF_DAY) - 3) / 24.0)
            val t = (27 - 0.4 * abs(p.lat) + 0.15 * abs(p.lat) * season + 3 * day).roundToInt()
            val sky = when {
                t >= 18 -> "Clear"
                t >= 3 -> "Cloudy"
                else -> "Snow"
            }
            return JsonObject(mapOf("id" to JsonPrimitive(p.id), "temperature" to JsonPrimitive(t), "condition" to JsonPrimitive(sky),
                "time" to JsonPrimitive(System.currentTimeMillis())))
        }

        private fun answer(exchange: HttpExchange, block: (Map<String, String>) -> JsonElement?) {
            val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
                .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            val json = try {
                block(query)
            } catch (e: RuntimeException) {
                null
            }
            send(exchange, if (json == null) 404 else 200, (json ?: "not found").toString().toByteArray(), "application/json")
        }

        private fun file(exchange: HttpExchange) {
            val file = File(root, exchange.requestURI.path.removePrefix("/"))
            if (!file.isFile) send(exchange, 404, "not found".toByteArray(), "text/plain")
            else send(exchange, 200, file.readBytes(), "application/octet-stream")
        }

        private fun send(exchange: HttpExchange, code: Int, body: ByteArray, type: String) {
            exchange.responseHeaders.add("Content-Type", "$type; charset=utf-8")
            exchange.sendResponseHeaders(code, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
    }
}
