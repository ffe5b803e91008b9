/*
 * Answers permission questions for one activity. Grant state comes from PermissionUtil on that
 * activity. The rationale flag comes from ActivityCompat, which is true only after an earlier
 * denial that did not choose "don't ask again".
 */
package yo.host.ui.landscape.permission.android

import android.app.Activity
import androidx.core.app.ActivityCompat
import lib.android.system.util.PermissionUtil
import yo.host.ui.landscape.shared.permission.PermissionController

/**
 * Permission state as the activity sees it.
 */
class ActivityPermissionRequester(private val activity: Activity) : PermissionController {
    override fun isGranted(permission: String): Boolean = PermissionUtil.isGranted(activity, permission)

    override fun shouldShowRationale(permission: String): Boolean =
        ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)
}
