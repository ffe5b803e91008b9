package yo.host.ui.landscape.shared.event

import app.activity.PermissionCallback

/**
 * Asks the host to request the permissions; the callback gets the grant results.
 */
class PermissionRequest(val permissions: Array<String>) {
    /**
     * Null unless set, so by default nobody gets the results.
     */
    var callback: PermissionCallback? = null
}
