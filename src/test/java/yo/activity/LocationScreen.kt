package yo.activity

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowPopupMenu
import stub.StubServer
import yo.app.R
import yo.host.Host
import yo.host.ui.location.organizer.LocationSearchFragment
import yo.host.ui.location.organizer.view.LocationItemTouchCallback
import yo.host.ui.location.organizer.view.LocationListItem
import yo.host.ui.location.organizer.view.LocationSearchView
import yo.lib.mp.model.location.LocationId
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection

/**
 * Test helper: the app's launcher activity with the location screen, driven as a person would, and
 * the stub server it talks to.
 */
class LocationScreen {
    /**
     * Each helper starts its own stub server on construction, so every test that makes one has to
     * stop it afterwards.
     */
    val server: StubServer = StubServer.start()
    val model = Host.geti().getModel().getLocationManager()
    lateinit var controller: ActivityController<LocationSearchActivity>
    val activity: LocationSearchActivity
        get() = controller.get()
    val fragment
        get() = activity.supportFragmentManager.findFragmentById(android.R.id.content) as LocationSearchFragment
    val view: LocationSearchView
        get() = activity.findViewById(R.id.search_view_root)
    val items
        get() = view.getItems().map { it as? LocationListItem }
    /**
     * Rows that are not location items come out as null, and show as "ad" so a title list can
     * assert where the ad slot sits.
     */
    val titles
        get() = items.map { it?.title ?: "ad" }

    /** A known place: its info from the stub's data, as the app keeps it. */
    fun place(name: String): String {
        // Throws if the name is not in the stub's data.
        val p = StubServer.places.first { it.name == name }
        // Registers the info up front, so the location manager knows the place without loading it.
        LocationInfoCollection.put(LocationInfo(p.id, p.name, p.country, p.timeZone, p.lat, p.lon))
        return p.id
    }

    /** Home, recents chosen in order (the last first), the favorites among them, then the selected place. */
    fun seed(home: String, recents: List<String>, favorites: List<String>, selected: String? = null): LocationScreen {
        model.setFixedHomeId(place(home))
        // Selecting each place in turn builds the recents, so they appear in the reverse order of
        // the list passed in.
        recents.forEach { model.setSelectedId(place(it)) }
        favorites.forEach { model.setFavorite(place(it), true, null) }
        // Defaults the selection back to home, so the last recent does not stay selected.
        model.setSelectedId(if (selected != null) place(selected) else LocationId.HOME)
        return this
    }

    fun open(): LocationScreen {
        controller = Robolectric.buildActivity(LocationSearchActivity::class.java).setup()
        // Runs the work the activity posted during setup.
        idle()
        return this
    }

    /**
     * Returns null for a view that is not shown, so tests can assert that a message is absent.
     */
    fun text(id: Int): String? = activity.findViewById<TextView>(id).takeIf { it.isShown }?.text?.toString()

    fun type(text: String) = activity.findViewById<EditText>(R.id.field).setText(text)

    /** The row showing the title, as it is on screen. */
    fun row(activity: Activity, title: String): View? {
        val list = activity.findViewById<RecyclerView>(R.id.list)
        // Only attached children are searched, so a row scrolled off screen is not found.
        return (0 until list.childCount).map { list.getChildAt(it) }
            .firstOrNull { it.findViewById<TextView>(R.id.title)?.text == title }
    }

    fun click(title: String, id: Int = 0) {
        val row = row(activity, title)!!
        (if (id == 0) row else row.findViewById(id)).performClick()
        idle()
    }

    /** Chooses the item with the id in the row's menu. */
    fun menu(title: String, id: Int) {
        // Opening the row menu creates the popup that is fetched next.
        click(title, R.id.menu)
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        // Calls the listener directly instead of clicking a menu view.
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(id))
        idle()
    }

    /** Swipes the row away, or drags it onto another, through the screen's touch callback. */
    fun swipe(index: Int) = touch.onSwiped(holder(index), ItemTouchHelper.START).also { idle() }

    /**
     * Calls the callback directly, with no real touch gesture through ItemTouchHelper.
     */
    fun drag(from: Int, to: Int) = touch.onMove(list, holder(from), holder(to)).also { idle() }

    private val list
        get() = activity.findViewById<RecyclerView>(R.id.list)

    /**
     * Reads the private field by name, so renaming it breaks this helper only when it runs.
     */
    private val touch
        get() = LocationSearchFragment::class.java.getDeclaredField("itemTouchCallback").apply { isAccessible = true }
            .get(fragment) as LocationItemTouchCallback

    /**
     * Only positions with a bound holder work; any other position fails here.
     */
    private fun holder(index: Int) = list.findViewHolderForAdapterPosition(index)!!

    fun idle(ms: Long = 0) {
        // With 0 ms only tasks that are already due run; delayed ones need the clock moved
        // forward.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    }

    /** Lets the background threads and the main looper run until the condition holds. */
    fun waitFor(condition: () -> Boolean) {
        // Up to 500 rounds of 20 ms real sleep plus 50 ms of looper time: about 10 s of wall clock
        // and 25 s of looper clock.
        repeat(500) {
            if (condition()) return
            // Real sleep lets background threads progress, while idle moves the looper clock.
            Thread.sleep(20)
            idle(50)
        }
        // Shows the rows in the failure so a wrong list can be seen.
        throw AssertionError("Timed out; rows: $titles")
    }
}
