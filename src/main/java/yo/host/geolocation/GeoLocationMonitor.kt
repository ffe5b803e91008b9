/*
 * Gets a device fix from Android's location service and keeps the last LocationInfo that a caller
 * stored. requestLocation first takes the newest cached fix among the enabled providers. Failing
 * that, it subscribes to every enabled provider on the main looper and answers with the first
 * update, or with null once the timeout passes. The cached path calls back synchronously on the
 * caller's thread. The waiting path calls back on the main thread.
 */
package yo.host.geolocation

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.os.Handler
import android.os.Looper
import yo.lib.mp.model.location.LocationInfo

/**
 * The device's location from Android's LocationManager, and the place last found for it.
 */
class GeoLocationMonitor(private val context: Context) {
    private var locationInfo: LocationInfo? = null

    fun getLocationInfo(): LocationInfo? = locationInfo

    fun setLocationInfo(info: LocationInfo) {
        locationInfo = info
    }

    /**
     * Hands the last known fix, else the next one; null when none comes within timeoutMs or the
     * location permission is missing.
     */
    fun requestLocation(timeoutMs: Long, callback: (Location?) -> Unit) {
        try {
            request(timeoutMs, callback)
        } catch (e: SecurityException) {
            callback(null)
        }
    }

    private fun request(timeoutMs: Long, callback: (Location?) -> Unit) {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as android.location.LocationManager
        val providers = manager.getProviders(true)
        // Picks the newest cached fix by its time across all enabled providers; for example, a fix
        // with time 5000 beats one with time 1000.
        val last = providers.mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }
        // With no enabled provider, no update could ever arrive, so null is returned at once. A
        // cached fix also ends the request here.
        if (last != null || providers.isEmpty()) {
            callback(last)
            return
        }
        val handler = Handler(Looper.getMainLooper())
        // One object serves as both the update listener and the timeout runnable, so finish can
        // unregister it from the manager and from the handler in one place.
        val listener = object : LocationListener, Runnable {
            override fun onLocationChanged(location: Location) = finish(location)

            override fun run() = finish(null)

            private fun finish(location: Location?) {
                manager.removeUpdates(this)
                handler.removeCallbacks(this)
                callback(location)
            }
        }
        // A zero interval and a zero distance ask each provider for updates as often as it can
        // give them. The first update from any provider ends the wait.
        providers.forEach { manager.requestLocationUpdates(it, 0L, 0f, listener, Looper.getMainLooper()) }
        handler.postDelayed(listener, timeoutMs)
    }
}
