/*
 * Gives a fresh array of the fine and coarse location permissions.
 */
package yo.host

import android.Manifest

object HostPermissions {
    @JvmStatic
    fun getLocationPermissions(): Array<String> =
        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
}
