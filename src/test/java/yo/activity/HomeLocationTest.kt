/*
 * Robolectric tests of home detection started from the home row of the location list. With
 * permission and a device position, the detected place becomes home and survives a pause and
 * resume. Without permission, a denial leaves the view's state as it was, and a rationale dialog
 * leads to the app settings. With location turned off, the location settings open. With the server
 * stopped, a network-error toast appears and the row's progress ends.
 */
package yo.activity

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.location.Location
import android.location.LocationManager
import android.provider.Settings
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import yo.app.R

@RunWith(RobolectricTestRunner::class)
class HomeLocationTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Shadow of the system location service, used to give a last known fix and to turn location
     * off.
     */
    private val locationManager = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
    private val screen = LocationScreen()

    /**
     * Runs after every test, including the test that stops the server on its own.
     */
    @After
    fun stop() = screen.server.stop()

    /** Location allowed and the device a few kilometres from Tokyo's centre. */
    private fun nearTokyo() {
        // Fine and coarse location are both granted, so detection can read the position.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val location = Location(LocationManager.GPS_PROVIDER)
        location.latitude = 35.65
        location.longitude = 139.7
        // Detection reads this fix as the device's last known GPS location.
        locationManager.setLastKnownLocation(LocationManager.GPS_PROVIDER, location)
    }

    private fun nextStartedAction() = shadowOf(screen.activity).nextStartedActivity.action

    @Test
    fun useCurrentLocationMakesThePlaceAtTheDeviceHome() {
        nearTokyo()
        screen.seed("Paris", listOf("London"), emptyList()).open()
        // Before detection runs, the home row's button offers to use the current location.
        assertEquals("Use current location", screen.items[0]!!.buttonText)
        screen.click("Home: Paris", R.id.item_button)
        // The near-me icon shows as soon as detection is turned on.
        assertEquals(R.drawable.ic_near_me_grey_24dp, screen.items[0]!!.iconId)
        // Detection finishes asynchronously, so the test waits until the model holds the expected
        // home id.
        screen.waitFor { screen.model.getFixedHomeId() == "1850147" }

        // After a pause and a resume, the home row must show the detected place and keep the icon.
        screen.controller.pause().resume()
        assertEquals("Home: Tokyo", screen.titles[0])
        assertEquals(R.drawable.ic_near_me_grey_24dp, screen.items[0]!!.iconId)
    }

    @Test
    fun withoutPermissionTheHomeSearchStartsAndARationaleOffersTheAppSettings() {
        screen.seed("Paris", listOf("London"), emptyList()).open()
        screen.click("Home: Paris", R.id.item_button)
        // With no permission granted, the view goes to state 4 instead of detecting.
        assertEquals(4, screen.view.getState())

        screen.activity.findViewById<android.view.View>(R.id.action).performClick()
        val requested = shadowOf(screen.activity).lastRequestedPermission
        // -1 is PackageManager.PERMISSION_DENIED, given here for both requested permissions.
        screen.activity.onRequestPermissionsResult(requested.requestCode, requested.requestedPermissions, intArrayOf(-1, -1))
        screen.idle()
        // Cleared so that nextStartedAction later sees only the activity the dialog starts.
        shadowOf(screen.activity).clearNextStartedActivities()
        // The denial leaves the view in the same state.
        assertEquals(4, screen.view.getState())

        // The system would now show a rationale, so the action opens a dialog whose positive
        // button starts the settings.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true)
        screen.activity.findViewById<android.view.View>(R.id.action).performClick()
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        screen.idle()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, nextStartedAction())
    }

    @Test
    fun withLocationOffTheLocationSettingsOpen() {
        nearTokyo()
        // Even with permission and a fix, turning location off sends the click to the location
        // settings.
        locationManager.setLocationEnabled(false)
        screen.seed("Paris", emptyList(), emptyList()).open()
        screen.click("Home: Paris", R.id.icon)
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextStartedAction())
    }

    @Test
    fun withTheServerDownTheHomeDetectionToastsANetworkError() {
        nearTokyo()
        screen.seed("Paris", emptyList(), emptyList()).open()
        // Stopped after the screen has opened, so only the lookup made for detection fails.
        screen.server.stop()
        screen.click("Home: Paris", R.id.icon)
        screen.waitFor { ShadowToast.getLatestToast() != null }
        assertEquals("Network error, location information is not accessible. Because of this, the location cannot be selected now.",
            ShadowToast.getTextOfLatestToast())
        // The home row's progress must stop after the error.
        assertEquals(false, screen.items[0]!!.isInProgress)
    }
}
