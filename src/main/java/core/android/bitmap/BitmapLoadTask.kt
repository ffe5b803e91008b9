/*
 * Decodes the image on the thread that calls start, copies its pixels into a direct buffer and
 * wraps them, with width, height and format, in the PixelBuffer that pixelBuffer holds once the
 * task is done. A file that can't be decoded ends the task with an error instead.
 */
package core.android.bitmap

import android.graphics.BitmapFactory
import java.nio.ByteBuffer
import rs.lib.mp.RsError
import rs.lib.mp.task.Task

/**
 * Decodes an image file into a pixel buffer for a GL texture of the given format.
 */
class BitmapLoadTask(private val path: String, private val premultiplied: Boolean, private val format: Int) : Task() {
    var pixelBuffer: PixelBuffer? = null
        private set

    override fun doStart() {
        val bitmap = BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inPremultiplied = premultiplied })
        if (bitmap == null) {
            errorFinish(RsError("Can't decode $path"))
            return
        }
        val pixels = ByteBuffer.allocateDirect(bitmap.byteCount)
        bitmap.copyPixelsToBuffer(pixels)
        // Rewinds because copyPixelsToBuffer leaves the position at the end, and readers need to
        // start at the first byte.
        pixels.rewind()
        pixelBuffer = PixelBuffer(bitmap.width, bitmap.height, format, pixels)
        bitmap.recycle()
        done()
    }
}
