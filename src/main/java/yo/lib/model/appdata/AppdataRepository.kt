package yo.lib.model.appdata

import android.content.Context
import lib.android.AndroidHost

/**
 * The app-data files kept on this device, each with the time it expires unless it is used again.
 */
class AppdataRepository {
    private val prefs
        get() = AndroidHost.geti().getContext().getSharedPreferences("appdata_files", Context.MODE_PRIVATE)

    fun markFileUsage(serverPath: String, expirationAgeMs: Long) {
        // Each use pushes the expiry forward to now plus the age.
        prefs.edit().putLong(serverPath, System.currentTimeMillis() + expirationAgeMs).apply()
    }

    /** The time the file expires, 0 when it was never used. */
    fun getFileExpiry(serverPath: String): Long = prefs.getLong(serverPath, 0)

    companion object {
        // 30 days in milliseconds. The Long literal keeps the product, 2592000000, from
        // overflowing Int.
        const val TEXTURE_EXPIRATION_AGE_MS = 30L * 24 * 60 * 60 * 1000
    }
}
