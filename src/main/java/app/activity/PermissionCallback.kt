/*
 * Receives the grant results that a permission request hands back.
 */
package app.activity

fun interface PermissionCallback {
    fun onResult(grantResults: IntArray)
}
