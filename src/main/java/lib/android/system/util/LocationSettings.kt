/*
 * Looks up the location system service from the context and lets the AndroidX compatibility helper
 * answer whether it is enabled.
 */
package lib.android.system.util

import android.content.Context
import android.location.LocationManager
import androidx.core.location.LocationManagerCompat

object LocationSettings {
    /**
     * Whether the device's location services are on.
     */
    @JvmStatic
    fun isLocationEnabled(context: Context): Boolean =
        LocationManagerCompat.isLocationEnabled(context.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
}
