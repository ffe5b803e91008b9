/*
 * Reads each trait anew on every access from the context AndroidHost holds, so AndroidHost must
 * exist first.
 */
package core.app

import lib.android.AndroidHost
import yo.app.R

object DeviceProfile {
    val isTablet: Boolean
        get() = AndroidHost.geti().getContext().resources.getBoolean(R.bool.large_screen)

    val isChromebook: Boolean
        get() = AndroidHost.geti().getContext().packageManager.hasSystemFeature("org.chromium.arc.device_management")
}
