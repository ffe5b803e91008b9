/*
 * Reads an activity's display size or opens the system's location or app-details settings screens.
 * Each helper takes a nullable activity but asserts it non-null, so passing null throws.
 */
package core.app.platform.util

import android.app.Activity
import android.content.Intent
import android.graphics.Point
import android.net.Uri
import android.provider.Settings

object ActivityUtil {
    @JvmStatic
    fun getDisplaySize(activity: Activity?): Point {
        val metrics = activity!!.resources.displayMetrics
        return Point(metrics.widthPixels, metrics.heightPixels)
    }

    @JvmStatic
    fun openLocationSettings(activity: Activity?) {
        activity!!.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
    }

    @JvmStatic
    fun openAppSettings(activity: Activity?) {
        // The package URI points the settings screen at this app's own details page.
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity!!.packageName, null))
        activity.startActivity(intent)
    }
}
