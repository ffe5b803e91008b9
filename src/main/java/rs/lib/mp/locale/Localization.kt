/*
 * Passes texts through unchanged and finds no translations. The locale helpers read the JVM
 * default locale, and the app name comes from the context AndroidHost holds.
 */
package rs.lib.mp.locale

import java.util.Locale
import lib.android.AndroidHost

/**
 * English only: texts are shown as written.
 */
object Localization {
    @JvmStatic
    fun translate(text: String): String = text

    @JvmStatic
    fun findTranslation(text: String): String? = null

    /**
     * Fills {0}, {1}, ... with the arguments.
     */
    @JvmStatic
    fun translateFormat(text: String, vararg args: Any?): String {
        var result = translate(text)
        // Replaces each placeholder by its index: "{0} of {1}" with 3 and 5 gives "3 of 5", and a
        // null argument becomes "null".
        args.forEachIndexed { i, arg -> result = result.replace("{$i}", arg.toString()) }
        return result
    }

    @JvmStatic
    fun getLocale(): Locale = Locale.getDefault()

    @JvmStatic
    fun getLangCode(locale: Locale): String = locale.language

    @JvmStatic
    fun getAppName(): String {
        val context = AndroidHost.geti().getContext()
        return context.applicationInfo.loadLabel(context.packageManager).toString()
    }
}
