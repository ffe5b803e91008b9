// Stand-in for the crash reporting service: reports are only logged.
package rs.lib.mp

import lib.android.Logger

object CrashReporter {
    @JvmStatic
    fun logException(e: Throwable) {
        Logger.warning("CrashReporter: $e")
    }

    @JvmStatic
    fun setParam(key: String, value: String?) {
        Logger.log("CrashReporter", "param %s=%s", key, value)
    }
}
