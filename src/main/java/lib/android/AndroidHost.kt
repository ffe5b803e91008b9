package lib.android

import android.content.Context
import rs.lib.mp.thread.ThreadController

/**
 * The Android side of the app: its context and the background thread; the Application creates it.
 */
class AndroidHost(private val context: Context) {
    /**
     * One background thread shared by the app.
     */
    @JvmField
    val threadController = ThreadController("AndroidHost")

    init {
        // The latest instance wins; geti throws until one is created.
        instance = this
    }

    fun getContext(): Context = context

    companion object {
        private var instance: AndroidHost? = null

        @JvmStatic
        fun geti(): AndroidHost = instance ?: throw IllegalStateException("AndroidHost is not created")
    }
}
