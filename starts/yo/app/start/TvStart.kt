/*
 * Opens the TV organizer with the landscape id "town" as its argument. After running the main
 * looper, it prints the cards' titles and the focused ones. It then saves a screenshot, clicks the
 * second card and prints whether the activity is finishing and what result it set.
 */
package yo.app.start

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import yo.host.ui.landscape.organizer.model.result.LandscapeOrganizerResult
import yo.tv.landscapes.LandscapeOrganizerBrowseFragment
import yo.tv.landscapes.TvLandscapeOrganizerActivity
import yo.tv.landscapes.cards

/** Start of the TV landscape organizer: lists the landscapes, saves target/tv-start.png, chooses the second. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class TvStart {
    @Test
    fun run() {
        // xhdpi scales dp by 2, so the 960x540 dp screen in the qualifiers is 1920x1080 pixels.
        val intent = Intent().putExtra(LandscapeOrganizerBrowseFragment.ARG_LANDSCAPE_ID, "town")
        val activity = Robolectric.buildActivity(TvLandscapeOrganizerActivity::class.java, intent).setup().get()
        // Runs the tasks posted during setup before the cards are read.
        shadowOf(Looper.getMainLooper()).idle()
        val root = activity.window.decorView
        val cards = cards(root)
        println("The screen lists: " + cards.joinToString { it.titleText })
        println("Selected: " + cards.filter { it.hasFocus() }.joinToString { it.titleText })
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/tv-start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved target/tv-start.png (${root.width}x${root.height})")
        println("Choosing " + cards[1].titleText)
        // This throws if fewer than two cards are listed.
        cards[1].performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val shadow = shadowOf(activity)
        // The shadow keeps what the activity passed to setResult. With no result intent, the id
        // prints as null.
        val id = shadow.resultIntent?.getStringExtra(LandscapeOrganizerResult.EXTRA_LANDSCAPE_ID)
        println("Finished: ${activity.isFinishing}, result code: ${shadow.resultCode} (RESULT_OK=${Activity.RESULT_OK}), landscape id: $id")
    }
}
