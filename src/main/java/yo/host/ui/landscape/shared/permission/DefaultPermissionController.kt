package yo.host.ui.landscape.shared.permission

import lib.android.AndroidHost
import lib.android.system.util.PermissionUtil

/**
 * Checks permissions on the app's context, before a screen hands in its own controller; it never
 * asks for a rationale.
 */
class DefaultPermissionController : PermissionController {
    /**
     * Reads the app context on every call, so AndroidHost must already exist.
     */
    override fun isGranted(permission: String): Boolean = PermissionUtil.isGranted(AndroidHost.geti().getContext(), permission)

    override fun shouldShowRationale(permission: String): Boolean = false
}
