/*
 * At process start, builds the AndroidHost and then the Host, which records itself as the shared
 * instance.
 */
package yo.app

import android.app.Application
import lib.android.AndroidHost
import yo.host.Host

/**
 * Creates the app's hosts.
 */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        AndroidHost(this)
        Host(this)
    }
}
