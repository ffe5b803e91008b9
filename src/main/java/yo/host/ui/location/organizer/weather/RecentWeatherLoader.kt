/*
 * Loads current weather for each location id, one at a time, on a single daemon background thread.
 * Results, in-flight ids and failed ids live in concurrent collections, which other threads can
 * read. load ignores calls made before start, null ids and ids that are already loading. Each
 * finished load, whether it worked or failed, clears its loading mark before posting the id. After
 * dispose, loads are ignored until start runs again.
 */
package yo.host.ui.location.organizer.weather

import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import lib.android.Logger
import lib.android.lifecycle.EventValue
import yo.lib.model.server.LocationServer

/**
 * The current weather of recent locations, loaded from the weather server on a background thread;
 * onLoadFinish tells the location id on that thread, whether the load worked or failed.
 */
class RecentWeatherLoader {
    val onLoadFinish = EventValue<String>()
    private val weather = ConcurrentHashMap<String, LocationWeather>()
    private val loading = ConcurrentHashMap.newKeySet<String>()
    private val failed = ConcurrentHashMap.newKeySet<String>()
    private var executor: ExecutorService? = null

    fun start() {
        // Only the first start creates a thread; later calls keep it. The thread is a daemon.
        if (executor == null) executor = Executors.newSingleThreadExecutor { Thread(it, "RecentWeatherLoader").apply { isDaemon = true } }
    }

    fun get(id: String?): LocationWeather? = id?.let { weather[it] }

    fun isLoading(id: String?): Boolean = id in loading

    fun isError(id: String?): Boolean = id in failed

    fun remove(id: String?) {
        if (id == null) return
        weather.remove(id)
        failed.remove(id)
    }

    fun load(id: String?) {
        val executor = executor ?: return
        // add returns false when the id is already loading, so a second load of the same id is
        // dropped until the first one ends.
        if (id == null || !loading.add(id)) return
        // Clears the old failure, so isError is false while the retry runs.
        failed.remove(id)
        executor.execute {
            try {
                // readText blocks this worker thread, and the single thread runs the loads in the
                // order they were queued.
                val text = URL(LocationServer.geti().composeWeatherUrl(id)).readText()
                val json = Json.parseToJsonElement(text).jsonObject
                // A missing or non-integer field throws and counts as a failure. Any earlier
                // weather for the id then stays in the map.
                weather[id] = LocationWeather(json.getValue("temperature").jsonPrimitive.int,
                    json.getValue("condition").jsonPrimitive.content, System.currentTimeMillis())
            } catch (e: Exception) {
                Logger.warning("RecentWeatherLoader: $id failed: $e")
                failed.add(id)
            }
            // Cleared before posting, so a listener sees isLoading as false and can load the id
            // again.
            loading.remove(id)
            onLoadFinish.post(id)
        }
    }

    fun dispose() {
        // shutdownNow interrupts the running load and drops queued ones. A later start creates a
        // new thread.
        executor?.shutdownNow()
        executor = null
    }
}
