/*
 * Checks the voice search button: Robolectric's package manager is given a speech recognition
 * service so that the mic shows, then a cancelled recognition leaves the seeded list as it was,
 * and an accepted one puts its first result into the query field and searches for it.
 */
package yo.activity

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.speech.RecognitionService
import android.speech.RecognizerIntent
import android.view.View
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import yo.app.R

@RunWith(RobolectricTestRunner::class)
class VoiceSearchTest {
    private val screen = LocationScreen()

    @After
    fun stop() = screen.server.stop()

    @Test
    fun theRecognizedTextBecomesTheQueryAndACancelledOneChangesNothing() {
        // The package and class names only need to match between the service entry and its intent
        // filter.
        val recognizer = ComponentName("speech.example", "speech.example.Recognizer")
        shadowOf(RuntimeEnvironment.getApplication().packageManager).apply {
            addServiceIfNotPresent(recognizer)
            addIntentFilterForService(recognizer, IntentFilter(RecognitionService.SERVICE_INTERFACE))
        }
        screen.seed("Paris", listOf("London"), emptyList()).open()
        val mic = screen.activity.findViewById<View>(R.id.mic)
        assertEquals(View.VISIBLE, mic.visibility)

        mic.performClick()
        val cancelled = shadowOf(screen.activity).nextStartedActivityForResult.intent
        // RESULT_CANCELED with no data; the list still shows home and the recent London
        // afterwards.
        shadowOf(screen.activity).receiveResult(cancelled, Activity.RESULT_CANCELED, null)
        screen.idle()
        assertEquals(listOf("Home: Paris", "London, GB"), screen.titles)

        mic.performClick()
        val spoken = shadowOf(screen.activity).nextStartedActivityForResult.intent
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, spoken.action)
        // Two candidates are returned; only the first, "Paris", is expected in the field.
        val result = Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("Paris", "Pharis"))
        shadowOf(screen.activity).receiveResult(spoken, Activity.RESULT_OK, result)
        assertEquals("Paris", screen.text(R.id.field))
        // The search for the recognized text then yields the stub's three Paris matches.
        screen.waitFor { screen.titles == listOf("Paris, FR", "Paris Charles de Gaulle Airport, FR", "Paris, US") }
    }
}
