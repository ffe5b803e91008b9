package rs.lib.util

import lib.android.Logger
import rs.lib.mp.RsBuild

/**
 * Checks that throw in debug builds and only log otherwise.
 */
object Assertions {
    @JvmStatic
    fun assertNull(value: Any?, message: String) {
        if (value != null) fail(message)
    }

    @JvmStatic
    fun assertNotNull(value: Any?, message: String) {
        if (value == null) fail(message)
    }

    private fun fail(message: String) {
        // Throws only in debug builds; other builds log a warning and go on.
        if (RsBuild.isDebug) throw AssertionError(message)
        Logger.warning("Assertion failed: $message")
    }
}
