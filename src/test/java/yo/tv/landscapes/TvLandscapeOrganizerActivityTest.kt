/*
 * Runs the TV landscape organizer under a television configuration and checks the cards shown,
 * that focus lands on the landscape passed as argument, and that clicking another card finishes
 * with its id. cards() walks the view tree depth first and collects each ImageCardView in child
 * order, so the list follows the on-screen order.
 */
package yo.tv.landscapes

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.leanback.widget.ImageCardView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import yo.host.ui.landscape.organizer.model.result.LandscapeOrganizerResult

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class TvLandscapeOrganizerActivityTest {
    @Test
    fun listsLandscapesSelectsArgumentAndReturnsChosenId() {
        // The argument "town" should put the focus on the Town card, the third one.
        val intent = Intent().putExtra(LandscapeOrganizerBrowseFragment.ARG_LANDSCAPE_ID, "town")
        val activity = Robolectric.buildActivity(TvLandscapeOrganizerActivity::class.java, intent).setup().get()
        // Runs posted work so that the cards are laid out and focused before they are read.
        shadowOf(Looper.getMainLooper()).idle()
        val cards = cards(activity.window.decorView)
        assertEquals(listOf("Valley", "Seaside", "Town", "Mountains"), cards.map { it.titleText })
        assertEquals(listOf("Town"), cards.filter { it.hasFocus() }.map { it.titleText })

        // Clicking the second card, Seaside, finishes the activity with RESULT_OK and the id
        // "seaside".
        cards[1].performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(true, activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("seaside", shadowOf(activity).resultIntent.getStringExtra(LandscapeOrganizerResult.EXTRA_LANDSCAPE_ID))
    }
}

/** The landscape cards under the view, in the order they are shown; the TV start uses them too. */
fun cards(view: View): List<ImageCardView> = when (view) {
    is ImageCardView -> listOf(view)
    is ViewGroup -> (0 until view.childCount).flatMap { cards(view.getChildAt(it)) }
    else -> emptyList()
}
