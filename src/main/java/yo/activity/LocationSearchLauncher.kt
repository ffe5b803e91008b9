package yo.activity

import android.os.Bundle

/**
 * Arguments of the location search opened in picker mode.
 */
object LocationSearchLauncher {
    /**
     * Keys buildArgs writes; whoever reads the bundle must use these same strings.
     */
    const val EXTRA_QUERY = "extra_query"
    const val EXTRA_NEW_SEARCH = "extra_new_search"

    /**
     * query: the text the picker starts searching with; newSearch: no text given.
     */
    @JvmStatic
    fun buildArgs(query: String, newSearch: Boolean): Bundle {
        val args = Bundle()
        args.putString(EXTRA_QUERY, query)
        args.putBoolean(EXTRA_NEW_SEARCH, newSearch)
        return args
    }
}
