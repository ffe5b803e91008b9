/*
 * Checks AppdataBaseTexture against the stub server: creating it marks the file's usage with an
 * expiry, loading decodes the file to its size and local path under filesDir/appdata, a half-day
 * tick of the stage pushes the expiry later, and a file the server lacks ends the load task with
 * an error and no pixel buffer.
 */
package yo.lib.gl

import android.os.Looper
import core.android.texture.Renderer
import java.io.File
import lib.android.AndroidHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.display.Stage
import stub.StubServer
import yo.lib.gl.stage.util.AppdataBaseTexture
import yo.lib.model.appdata.AppdataRepository
import yo.lib.model.repository.YoRepository

@RunWith(RobolectricTestRunner::class)
class AppdataBaseTextureTest {
    private val server = StubServer.start()
    private val stage = Stage(Renderer(800f, 600f))

    @After
    fun stop() {
        server.stop()
    }

    /**
     * Polls for up to 10 s, running the main looper between checks; it returns on timeout without
     * failing, so the assertion that follows reports the failure.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!condition() && System.currentTimeMillis() < end) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun expiry() = YoRepository.appDataRepository.getFileExpiry("textures/placeholder.png")

    @Test
    fun downloadsDecodesAndMarksUsage() {
        val start = System.currentTimeMillis()
        val texture = AppdataBaseTexture(stage, "textures/placeholder.png")
        // The expiry stays 0 until the usage mark is written, so a positive value means the mark
        // is there.
        waitFor { expiry() > 0 }
        val marked = expiry()
        // The mark lies at least the texture expiration age after the test started.
        assertTrue(marked >= start + AppdataRepository.TEXTURE_EXPIRATION_AGE_MS)
        val task = texture.load()
        waitFor { !task.isRunning }
        assertTrue(task.isSuccess)
        assertEquals(listOf(24, 16), listOf(texture.width, texture.height))
        assertEquals(File(AndroidHost.geti().getContext().filesDir, "appdata/textures/placeholder.png").path, texture.path)

        // The short sleep lets the clock move, so a new mark can be strictly later than the old
        // one.
        Thread.sleep(5)
        // The stage's half-day tick makes the texture mark its usage again.
        stage.halfDayTickSignal.dispatch(null)
        waitFor { expiry() > marked }
        assertTrue(expiry() > marked)
    }

    @Test
    fun missingFileEndsInErrorFinish() {
        val texture = AppdataBaseTexture(stage, "textures/missing.png")
        val task = texture.load()
        waitFor { !task.isRunning }
        assertNotNull(task.getError())
        assertNull(texture.pixelBuffer)
    }
}
