/*
 * Converts dp to pixels, rounding half up: 3 dp at density 1.5 gives 4.5 + 0.5, so 5.
 */
package core.app.platform.util

import android.content.Context

object DisplayUtil {
    @JvmStatic
    fun dpToPx(context: Context?, dp: Int): Int = (dp * context!!.resources.displayMetrics.density + 0.5f).toInt()
}
