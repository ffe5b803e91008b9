/*
 * Throws IllegalStateException, naming the current thread, when called from any thread but the
 * main looper's.
 */
package rs.lib.mp.thread

import android.os.Looper

object ThreadUtil {
    @JvmStatic
    fun assertMainThread() {
        check(Looper.myLooper() == Looper.getMainLooper()) { "Not the main thread: " + Thread.currentThread().name }
    }
}
