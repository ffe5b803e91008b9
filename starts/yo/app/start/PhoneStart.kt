/*
 * Drives the app through Robolectric: choose() types a query, waits for the list to show
 * suggestions, clicks the top one and waits for the list to show chosen places again. waitFor()
 * and idle() are the only way time moves: each round sleeps briefly, then runs the main looper 100
 * ms ahead. Rows are read from the RecyclerView's attached children.
 */
package yo.app.start

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stub.StubServer
import yo.activity.LocationSearchActivity
import yo.app.R

/**
 * The phone app from a fresh install, against the stub server: the initial home search picks the
 * home, four more places are chosen by search and two of them made favorites. Prints each screen
 * and saves target/phone-start.png of the last. -Dstart.home and -Dstart.places change the queries.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp")
class PhoneStart {
    /**
     * Only a controller here; run() creates and shows the activity with setup().
     */
    private val activity = Robolectric.buildActivity(LocationSearchActivity::class.java)

    @Test
    fun run() {
        // StubServer.start sets ServerConfig's URLs, so it must run before setup() creates the
        // activity.
        val server = StubServer.start()
        activity.setup()
        show("Fresh install")
        choose(System.getProperty("start.home", "paris"))
        // The split does not trim, so a space after a comma becomes part of the next query.
        val places = System.getProperty("start.places", "london,tokyo,sydney,new york").split(',')
        places.forEach { choose(it) }
        // Each name must start a shown row title (case ignored), or first() throws.
        places.take(2).forEach { name ->
            row { it.startsWith(name, true) }.findViewById<View>(R.id.icon).performClick()
            // A single idle round with no condition to wait for.
            idle()
        }
        show("Two favorites")
        val root = activity.get().window.decorView
        // This draws real pixels only because of GraphicsMode NATIVE.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // outputStream() throws if the target folder does not exist.
        File("target/phone-start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved target/phone-start.png")
        server.stop()
    }

    /** Types the query, waits for the suggestions and picks the first. */
    private fun choose(query: String) {
        activity.get().findViewById<EditText>(R.id.field).setText(query)
        // Suggestions are ready when rows are attached, the adapter has items, and no row shows a
        // menu view. A row without a menu view counts as not showing one.
        waitFor { rows().isNotEmpty() && list().adapter!!.itemCount > 0 && rows().all { it.findViewById<View>(R.id.menu)?.visibility != View.VISIBLE } }
        show("Typed \"$query\"")
        val first = rows().first()
        // The title is read before the click, which replaces the rows.
        val title = first.findViewById<TextView>(R.id.title).text
        first.performClick()
        // A visible menu view on any row marks that the list shows chosen places again.
        waitFor { rows().any { it.findViewById<View>(R.id.menu)?.visibility == View.VISIBLE } }
        show("Chose $title")
    }

    private fun list() = activity.get().findViewById<RecyclerView>(R.id.list)

    /**
     * childCount counts only laid-out children, so rows scrolled out of view are missing.
     */
    private fun rows(): List<View> = (0 until list().childCount).map { list().getChildAt(it) }

    private fun row(title: (String) -> Boolean) = rows().first { title(it.findViewById<TextView>(R.id.title)?.text?.toString() ?: "") }

    private fun show(step: String) {
        val view = activity.get().window.decorView
        println("== $step; field: \"${view.findViewById<EditText>(R.id.field).text}\" hint: \"${view.findViewById<EditText>(R.id.field).hint}\"")
        listOf(R.id.message, R.id.primary_text, R.id.secondary_text).map { view.findViewById<TextView>(it) }
            .filter { it.visibility == View.VISIBLE && it.isShown }.forEach { println("   ${it.text}") }
        rows().forEach { row ->
            val texts = listOf(R.id.title, R.id.description, R.id.time, R.id.weather, R.id.item_button)
                .mapNotNull { row.findViewById<TextView>(it) }.filter { it.visibility == View.VISIBLE }.map { it.text }
            // A row that is itself a TextView prints its own text. Other rows print their visible
            // child texts, joined by " | ".
            println("   | " + (if (row is TextView) row.text else texts.joinToString(" | ")))
        }
    }

    private fun idle() {
        // The real sleep gives other threads, such as the stub server's, time to answer.
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    private fun waitFor(condition: () -> Boolean) {
        // This makes up to 200 rounds, at least 4 s of real sleep and 20 s of looper time, before
        // it fails.
        repeat(200) {
            idle()
            if (condition()) return
        }
        throw AssertionError("The screen did not change")
    }
}
