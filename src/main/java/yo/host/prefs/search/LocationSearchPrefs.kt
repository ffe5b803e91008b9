/*
 * Stores whether the search list is visible in a private preferences file, with visible as the
 * default. Each access looks the file up through AndroidHost's context.
 */
package yo.host.prefs.search

import android.content.Context
import lib.android.AndroidHost

/**
 * Settings of the location search screen.
 */
object LocationSearchPrefs {
    private val prefs
        get() = AndroidHost.geti().getContext().getSharedPreferences("location_search", Context.MODE_PRIVATE)

    @JvmStatic
    fun isListVisible(): Boolean = prefs.getBoolean("list_visible", true)

    @JvmStatic
    fun setListVisible(value: Boolean) {
        // apply writes to disk in the background, while reads return the new value at once.
        prefs.edit().putBoolean("list_visible", value).apply()
    }
}
