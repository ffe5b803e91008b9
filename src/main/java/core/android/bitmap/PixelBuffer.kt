package core.android.bitmap

import java.nio.ByteBuffer

/**
 * Decoded pixels, RGBA bytes row by row, for a GL texture of the given format.
 */
class PixelBuffer(val width: Int, val height: Int, val format: Int, val pixels: ByteBuffer)
