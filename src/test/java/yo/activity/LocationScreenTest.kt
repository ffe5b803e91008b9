/*
 * Checks the location screen's list through the LocationScreen helper: the order and icons of rows
 * after seeding home, recents, favorites and a selected place, what a fresh install opens, and
 * that a typed query and its matches survive activity recreation. Each test builds its own helper,
 * which starts a stub server that the After method stops.
 */
package yo.activity

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import yo.app.R

@RunWith(RobolectricTestRunner::class)
class LocationScreenTest {
    private val screen = LocationScreen()

    @After
    fun stop() = screen.server.stop()

    @Test
    fun showsHomeCurrentLocationRecentsAndTheAdFifth() {
        screen.seed("Paris", listOf("Sydney", "Tokyo", "London"), listOf("London", "Tokyo"), "New York").open()
        // Expected: home first, then the selected New York, then the favorites London and Tokyo,
        // then the ad row (titles reports any item that is not a LocationListItem as "ad") fifth,
        // and Sydney, the only recent that is no favorite, last.
        assertEquals(listOf("Home: Paris", "New York, US", "London, GB", "Tokyo, JP", "ad", "Sydney, AU"), screen.titles)
        val icons = screen.items.map { it?.iconId }
        // drop(1) skips the home row; the favorites carry the drag handle, the other places the
        // favorite-border icon, and the ad row has no LocationListItem, so its icon is null.
        assertEquals(listOf(R.drawable.ic_favorite_border_grey_24dp, R.drawable.ic_baseline_drag_handle_24_v,
            R.drawable.ic_baseline_drag_handle_24_v, null, R.drawable.ic_favorite_border_grey_24dp), icons.drop(1))
        assertTrue(screen.items[2]!!.isDraggable)
    }

    @Test
    fun freshInstallOpensTheInitialHomeSearch() {
        screen.open()
        assertEquals(5, screen.view.getState())
        assertEquals(emptyList<String>(), screen.titles)
    }

    @Test
    fun recreationKeepsTheQueryAndItsMatches() {
        screen.seed("Paris", listOf("London"), emptyList()).open()
        screen.type("tok")
        // The search runs off the main thread, so the matches are polled for rather than asserted
        // at once, both before and after recreate().
        screen.waitFor { screen.titles == listOf("Tokyo, JP") }
        screen.controller.recreate()
        screen.waitFor { screen.titles == listOf("Tokyo, JP") }
        assertEquals("tok", screen.text(R.id.field))
    }
}
