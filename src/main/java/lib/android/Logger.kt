/*
 * Writes messages to Android's log at info, debug or warning level, under the fixed tag or a
 * caller's tag; only the vararg forms format their message.
 */
package lib.android

import android.util.Log

/**
 * The app's one logger, on Android's log.
 */
object Logger {
    private const val TAG = "app"

    @JvmStatic
    fun log(message: String) {
        Log.i(TAG, message)
    }

    @JvmStatic
    fun log(tag: String, message: String, vararg args: Any?) {
        Log.i(tag, format(message, args))
    }

    @JvmStatic
    fun info(tag: String, message: String) {
        Log.i(tag, message)
    }

    @JvmStatic
    fun debug(tag: String, message: String, vararg args: Any?) {
        Log.d(tag, format(message, args))
    }

    @JvmStatic
    fun warning(message: String) {
        Log.w(TAG, message)
    }

    /**
     * Skips String.format when there are no arguments, so a message holding a percent sign is
     * logged exactly as written.
     */
    private fun format(message: String, args: Array<out Any?>) =
        if (args.isEmpty()) message else String.format(message, *args)
}
