/*
 * Each start opens a fresh worker thread that fetches and parses the document, keeping the raw
 * text in debugData and the tree in json. It then posts back to the looper of the starting thread,
 * or to the main looper when that thread has none. There the attempt number decides whether the
 * result still counts. onJsonReady lets subclasses read the tree before done, and an exception
 * thrown there turns into an error finish with a server-error message.
 */
package rs.lib.mp.json

import android.os.Handler
import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import rs.lib.mp.RsError
import rs.lib.mp.locale.Localization
import rs.lib.mp.task.Task

/**
 * Downloads a JSON document on a background thread and parses it; finishes on the thread that
 * started it.
 */
open class JsonDownloadTask(private val url: String) : Task() {
    private var json: JsonElement? = null
    private var debugData: String? = null
    private var attempt = 0

    fun getUrl(): String = url

    fun getJson(): JsonElement? = json

    fun getDebugData(): String? = debugData

    override fun doStart() {
        val handler = Handler(Looper.myLooper() ?: Looper.getMainLooper())
        // Start and cancel both bump attempt, so a thread left from an earlier run is ignored when
        // it posts: it may carry attempt 1 after a retry made the count 2.
        val current = ++attempt
        Thread({
            var error: RsError? = null
            try {
                val connection = URL(url).openConnection() as HttpURLConnection
                val code = connection.responseCode
                // The first catch keeps this error as it is, so a non-200 answer reaches the user
                // as a server error rather than a network error.
                if (code != HttpURLConnection.HTTP_OK) throw RsError("HTTP $code for $url", Localization.translate("Server error"))
                val text = connection.inputStream.bufferedReader().use { it.readText() }
                debugData = text
                json = Json.parseToJsonElement(text)
            } catch (e: RsError) {
                error = e
            } catch (e: Exception) {
                error = RsError("$e for $url", Localization.translate("Network error"), e)
            }
            handler.post {
                // A cancelled or superseded download finishes nothing.
                if (!isRunning || current != attempt) return@post
                if (error == null) {
                    try {
                        onJsonReady(json!!)
                    } catch (e: Exception) {
                        error = RsError("$e for $url", Localization.translate("Server error"), e)
                    }
                }
                val e = error
                if (e != null) errorFinish(e) else done()
            }
        }, "JsonDownloadTask").start()
    }

    override fun doCancel() {
        attempt++
    }

    /**
     * Reads the downloaded JSON on the starting thread, before the task is done.
     */
    protected open fun onJsonReady(json: JsonElement) {
    }
}
