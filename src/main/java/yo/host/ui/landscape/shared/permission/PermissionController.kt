/*
 * Asks whether a permission is granted and whether to explain it first.
 */
package yo.host.ui.landscape.shared.permission

interface PermissionController {
    fun isGranted(permission: String): Boolean

    fun shouldShowRationale(permission: String): Boolean
}
