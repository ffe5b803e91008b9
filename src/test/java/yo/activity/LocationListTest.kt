/*
 * Robolectric tests of the location list's row actions and of what they store. Favoriting moves
 * rows to the top, dragging reorders them, and swiping deletes with an undo snackbar, while
 * swiping a favorite only unfavorites it. The row menu makes a place home, renames, deletes and
 * opens home's search. Each test ends by building a new LocationManager, which reads the saved
 * state back.
 */
package yo.activity

import android.app.Activity
import android.widget.EditText
import com.google.android.material.R as MaterialR
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import yo.app.R
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.LocationManager

@RunWith(RobolectricTestRunner::class)
class LocationListTest {
    private val screen = LocationScreen()

    @After
    fun stop() = screen.server.stop()

    /**
     * A new LocationManager reads back the state saved in preferences, as it would after a
     * restart.
     */
    private fun restarted() = LocationManager(screen.activity)

    private fun undo() {
        screen.activity.findViewById<android.view.View>(MaterialR.id.snackbar_action).performClick()
        screen.idle(3000)
    }

    @Test
    fun favoritesMoveFirstReorderAndOthersDeleteWithUndo() {
        screen.seed("Paris", listOf("Sydney", "Tokyo", "London"), emptyList()).open()
        // Seeded recents come out newest first, so the last one seeded is on top.
        assertEquals(listOf("Home: Paris", "London, GB", "Tokyo, JP", "Sydney, AU"), screen.titles)
        screen.click("Sydney, AU", R.id.icon)
        // Each new favorite goes last among the favorites, so Sydney and then Tokyo move above
        // London.
        screen.click("Tokyo, JP", R.id.icon)
        assertEquals(listOf("Home: Paris", "Sydney, AU", "Tokyo, JP", "London, GB"), screen.titles)
        assertTrue(screen.items[2]!!.isDraggable)

        // Positions index the titles with home included, so moving 1 to 2 swaps the two favorites.
        screen.drag(1, 2)
        assertEquals(listOf("Home: Paris", "Tokyo, JP", "Sydney, AU", "London, GB"), screen.titles)

        // The row leaves the screen at once, and the undo puts it back in the same place.
        screen.swipe(3)
        assertEquals(3, screen.titles.size)
        undo()
        assertEquals("London, GB", screen.titles[3])
        screen.swipe(3)
        // After 3000 ms of idling, the delete is stored, as the restarted model shows.
        screen.idle(3000)
        assertEquals(3, screen.titles.size)

        val model = restarted()
        // Two recents remain, and the first is still a favorite.
        assertEquals(listOf("1850147", "2147714"), model.getRecentIds())
        assertTrue(model.isFavorite("1850147"))
    }

    @Test
    fun swipingAFavoriteUnfavoritesItAndANewerDeleteCommitsTheOlderOneOnly() {
        screen.seed("Paris", listOf("Sydney", "Tokyo", "London"), listOf("London")).open()
        // London, the only favorite, is unfavorited instead of deleted. It becomes the first
        // non-favorite and so stays at the top.
        screen.swipe(1)
        assertEquals(listOf("Home: Paris", "London, GB", "Tokyo, JP", "Sydney, AU"), screen.titles)
        assertEquals(false, screen.model.isFavorite("2643743"))

        // Two deletes in a row. The second swipe commits the first, so only the newer one can
        // still be undone.
        screen.swipe(3)
        screen.swipe(2)
        // The older delete has already left the model, while the newer one is still pending.
        assertEquals(listOf("2643743", "1850147"), screen.model.getRecentIds())
        undo()
        assertEquals(listOf("Home: Paris", "London, GB", "Tokyo, JP"), screen.titles)
        // The undone delete never reaches the stored state.
        assertEquals(listOf("2643743", "1850147"), restarted().getRecentIds())
    }

    /**
     * Picks menu item 2, runs the editor activity started with that intent, checks the shown name,
     * and passes the editor's result back to the list.
     */
    private fun rename(title: String, name: String, newName: String) {
        screen.menu(title, 2)
        val edit = shadowOf(screen.activity).nextStartedActivityForResult
        val editor = Robolectric.buildActivity(LocationPropertiesActivity::class.java, edit.intent).setup().get()
        assertEquals(name, editor.findViewById<EditText>(R.id.location_name).text.toString())
        editor.findViewById<EditText>(R.id.location_name).setText(newName)
        editor.findViewById<android.view.View>(R.id.ok_button).performClick()
        // Delivers the editor's result to the list activity as its activity result.
        shadowOf(screen.activity).receiveResult(edit.intent, Activity.RESULT_OK, shadowOf(editor).resultIntent)
        screen.idle()
    }

    @Test
    fun rowMenuMakesHomeEditsDeletesAndOpensHomeProperties() {
        screen.seed("Paris", listOf("Sydney", "Tokyo", "London"), emptyList()).open()
        // Menu item 3 makes Sydney home, and Sydney leaves the rows below home.
        screen.menu("Sydney, AU", 3)
        assertEquals(listOf("Home: Sydney", "London, GB", "Tokyo, JP"), screen.titles)

        rename("London, GB", "London", "Londinium")
        assertEquals("Londinium, GB", screen.titles[1])
        // the home row, edited through its alias, shows the new name on screen
        rename("Home: Sydney", "Sydney", "Sydney Harbour")
        assertTrue(screen.row(screen.activity, "Home: Sydney Harbour") != null)

        // a menu closed without a choice leaves nothing behind for the next one
        screen.click("Londinium, GB", R.id.menu)
        screen.menu("Tokyo, JP", 1)
        // Menu item 1 removes Tokyo, and the idle lets that removal complete.
        screen.idle(3000)
        assertEquals(listOf("Home: Sydney Harbour", "Londinium, GB"), screen.titles)

        screen.menu("Home: Sydney Harbour", 0)
        val properties = shadowOf(screen.activity).nextStartedActivityForResult.intent
        // Home's menu item 0 starts a search flagged as a new search.
        assertTrue(properties.getBooleanExtra(LocationSearchLauncher.EXTRA_NEW_SEARCH, false))

        val model = restarted()
        // The restarted model keeps the new home, the recents without the deleted row, and the new
        // name stored in LocationInfoCollection.
        assertEquals("2147714", model.getFixedHomeId())
        assertEquals(listOf("2643743", "2147714"), model.getRecentIds())
        assertEquals("Londinium", LocationInfoCollection.get("2643743").getName())
    }
}
