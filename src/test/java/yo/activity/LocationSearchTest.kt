/*
 * Drives the location search through LocationScreen against the stub server: the delayed search
 * that typing starts and its replacement by newer text, choosing a found place whose info still
 * has to load, short queries that only filter the list, searches that find nothing or fail and
 * then retry, and the full search that opens a picker activity whose choice comes back as an
 * activity result.
 */
package yo.activity

import android.app.Activity
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stub.StubServer
import yo.app.R

@RunWith(RobolectricTestRunner::class)
class LocationSearchTest {
    private val screen = LocationScreen()
    /**
     * Kept apart from screen.server so that stop() reaches the server restarted on the same port
     * in the retry test.
     */
    private var server = screen.server

    @After
    fun stop() = server.stop()

    @Test
    fun typedTextSearchesAfterTheDelayAndAnUnknownPlaceIsChosenOnceItsInfoLoads() {
        screen.seed("Paris", listOf("London"), emptyList()).open()
        screen.type("par")
        // Each idle only advances the main looper's clock; text typed while a search is pending
        // takes its place, so only the search for "lon" may run.
        screen.idle(300)
        screen.type("lon")
        screen.idle(300)
        // A real sleep lets any background work finish, so the empty list shows that the search
        // for "par" never ran.
        Thread.sleep(300)
        screen.idle()
        assertEquals("the cancelled delayed search did not run", emptyList<String>(), screen.titles)
        // Now 300 + 200 ms have passed on the looper since "lon" was typed; its matches are then
        // awaited.
        screen.idle(200)
        screen.waitFor { screen.titles == listOf("London, GB", "London Heathrow Airport, GB") }

        screen.click("London Heathrow Airport, GB")
        // The airport was not in the list, so the screen waits for its info to load; afterwards
        // the list holds home, the new selection and the former recent London.
        screen.waitFor { screen.titles.size == 3 }
        assertEquals(listOf("Home: Paris", "London Heathrow Airport, GB", "London, GB"), screen.titles)
        assertEquals("2647216", screen.model.getSelectedId())
    }

    @Test
    fun shortTextFiltersTheListAndSearchesThatFindNothingSaySo() {
        screen.seed("Paris", listOf("London", "Tokyo"), emptyList()).open()
        // A one-letter query filters the rows already shown without a server search, so Tokyo is
        // asserted without waiting.
        screen.type("t")
        assertEquals(listOf("Tokyo, JP"), screen.titles)
        // Pressing search on a query that is too short shows the hint instead of searching.
        screen.activity.findViewById<EditText>(R.id.field).onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        assertEquals("Enter at least 3 characters", screen.text(R.id.secondary_text))

        screen.type("zzzz")
        screen.idle(500)
        screen.waitFor { screen.text(R.id.message) != null }
        assertEquals("Nothing was found for \"zzzz\"", screen.text(R.id.message))
    }

    @Test
    fun aFailedSearchShowsTheErrorAndRetrySucceedsOnceTheServerIsBack() {
        screen.seed("Paris", emptyList(), emptyList()).open()
        // With the server stopped before typing, the search fails and its error appears in
        // primary_text.
        server.stop()
        screen.type("tok")
        screen.idle(500)
        screen.waitFor { screen.text(R.id.primary_text) != null }
        assertEquals("Network error", screen.text(R.id.primary_text))

        // A new server on the old port lets the retry reach it; reassigning the field also makes
        // stop() stop this one.
        server = StubServer.start(server.port)
        screen.activity.findViewById<android.view.View>(R.id.retry).performClick()
        screen.waitFor { screen.titles == listOf("Tokyo, JP") }
        // text() gives null for a view that is not shown, so this checks the error is hidden after
        // the retry.
        assertNull(screen.text(R.id.primary_text))
    }

    @Test
    fun aFullSearchOpensThePickerWhoseChoiceIsSelected() {
        screen.seed("Paris", emptyList(), emptyList()).open()
        screen.type("tok")
        // A search action on a query of three or more letters starts a second
        // LocationSearchActivity for a result instead of searching in place.
        screen.activity.findViewById<EditText>(R.id.field).onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        val started = shadowOf(screen.activity).nextStartedActivityForResult

        // The picker is built from the started intent, so it begins with the query "tok" and runs
        // the search itself.
        val picker = Robolectric.buildActivity(LocationSearchActivity::class.java, started.intent).setup().get()
        screen.waitFor { picker.findViewById<EditText>(R.id.field).text.toString() == "tok" && screen.row(picker, "Tokyo, JP") != null }
        screen.row(picker, "Tokyo, JP")!!.performClick()
        screen.waitFor { picker.isFinishing }
        val result = shadowOf(picker)
        assertEquals(Activity.RESULT_OK, result.resultCode)

        // Handing the picker's result back to the first activity selects Tokyo, which then follows
        // home in its list.
        shadowOf(screen.activity).receiveResult(started.intent, result.resultCode, result.resultIntent)
        screen.idle()
        assertEquals(listOf("Home: Paris", "Tokyo, JP"), screen.titles)
    }
}
