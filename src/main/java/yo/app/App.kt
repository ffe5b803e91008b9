package yo.app

import android.app.Application
import lib.android.AndroidHost

/**
 * Creates the app's hosts.
 */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        AndroidHost(this)
    }
}
