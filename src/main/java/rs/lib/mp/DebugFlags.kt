/*
 * Holds a global debug switch that any caller may set.
 */
package rs.lib.mp

object DebugFlags {
    @JvmField
    var debug = false
}
