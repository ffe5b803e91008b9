/*
 * Runs as a Task. doStart asks the monitor for a fix, then downloads the server's nearest place as
 * JSON and parses it into locationInfo. On success it copies that place to the monitor and
 * finishes. A fix that arrives after the task has stopped running is dropped. Cancelling reaches
 * only the download, never the pending location request.
 */
package yo.host.geolocation

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject
import rs.lib.mp.json.JsonDownloadTask
import rs.lib.mp.task.Task
import yo.lib.model.server.LocationServer
import yo.lib.mp.model.location.LocationInfo

/**
 * Finds the place at the device's location: a fix within timeoutMs, then the location server's
 * nearest place. Without a fix it is done with no locationInfo; a server failure is its error.
 */
class GeoLocationRequestTask(private val monitor: GeoLocationMonitor) : Task() {
    /**
     * The monitor reads this once, at start, so changing it later has no effect. 10000 ms is ten
     * seconds.
     */
    var timeoutMs = 10000L
    var locationInfo: LocationInfo? = null
        private set
    private var download: JsonDownloadTask? = null

    override fun doStart() {
        monitor.requestLocation(timeoutMs) { location ->
            if (!isRunning) return@requestLocation
            if (location == null) {
                done()
                return@requestLocation
            }
            val url = LocationServer.geti().composeNearestLocationUrl(location.latitude, location.longitude)
            val task = object : JsonDownloadTask(url) {
                override fun onJsonReady(json: JsonElement) {
                    locationInfo = LocationInfo.fromJson(json.jsonObject)
                }
            }
            // Runs however the download ends. A cancelled download finishes nothing here.
            task.onFinishCallback = FinishCallback {
                val error = task.getError()
                val info = locationInfo
                when {
                    task.isCancelled -> return@FinishCallback
                    error != null -> errorFinish(error)
                    else -> {
                        // The monitor keeps the last place found. If no place was parsed, the
                        // monitor's older place stays.
                        if (info != null) monitor.setLocationInfo(info)
                        done()
                    }
                }
            }
            download = task
            task.start()
        }
    }

    /**
     * Before a fix arrives, download is null and nothing is cancelled. The location request keeps
     * running until its own timeout.
     */
    override fun doCancel() {
        download?.cancel()
    }
}
