package core.android.io.storage

import android.content.Context
import java.io.File

/**
 * The folder is app-private and goes away when the app is uninstalled.
 */
object StorageUtil {
    /**
     * The app's folder on external storage; null when that storage is not there.
     */
    @JvmStatic
    fun getExternalDir(context: Context): File? = context.getExternalFilesDir(null)
}
