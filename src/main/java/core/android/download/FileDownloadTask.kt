package core.android.download

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import rs.lib.mp.RsError
import rs.lib.mp.task.Task

/**
 * Downloads a URL into a file on the thread that starts it (the app's background thread). When the
 * target can't be written the external target, if set, takes the file.
 */
class FileDownloadTask(private val url: String, private val target: File) : Task() {
    private var externalTarget: File? = null
    var resultFile: File? = null
        private set

    fun setExternalTarget(file: File?) {
        externalTarget = file
    }

    override fun doStart() {
        val bytes = try {
            val connection = URL(url).openConnection() as HttpURLConnection
            try {
                // Any status but 200 fails the task without reading the body.
                if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                    errorFinish(RsError("HTTP ${connection.responseCode} for $url", "Download failed"))
                    return
                }
                // The whole body is held in memory before anything is written.
                connection.inputStream.use { it.readBytes() }
            } finally {
                // Runs on every path, the early return included.
                connection.disconnect()
            }
        } catch (e: IOException) {
            errorFinish(RsError("Can't download $url", "Download failed", e))
            return
        }
        // The external target is tried only when the target write fails; resultFile tells which
        // one took the bytes.
        resultFile = write(target, bytes) ?: externalTarget?.let { write(it, bytes) }
        if (resultFile == null) errorFinish(RsError("Can't write $target")) else done()
    }

    private fun write(file: File, bytes: ByteArray): File? = try {
        // A failed mkdirs is not checked here; writeBytes then throws, and the file counts as
        // unwritable.
        file.parentFile?.mkdirs()
        file.writeBytes(bytes)
        file
    } catch (e: IOException) {
        null
    }
}
