/*
 * Holds build-mode flags; Assertions throw only while isDebug is set.
 */
package rs.lib.mp

object RsBuild {
    var isDebug = false
    var isDevMode = false
}
