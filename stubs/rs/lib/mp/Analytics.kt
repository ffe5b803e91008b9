// Stand-in for the analytics service: events are only logged.
package rs.lib.mp

import lib.android.Logger

object Analytics {
    @JvmStatic
    fun logEvent(name: String, params: Map<String, String>?) {
        Logger.log("Analytics", "event %s %s", name, params)
    }
}
