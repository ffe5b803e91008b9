/*
 * Shows a LocationSearchFragment that fills the content area and wires its presenter's signals to
 * work for the activity: results, navigation commands, toasts and permission requests. Editing and
 * picking run as child activities, whose results go back to the presenter. In normal mode a result
 * updates the selected and home locations and then rebuilds the screen.
 */
package yo.activity

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import yo.host.Host
import yo.host.ui.landscape.shared.event.NavigationCommand
import yo.host.ui.landscape.shared.event.PermissionRequest
import yo.host.ui.location.organizer.LocationSearchFragment
import yo.host.ui.location.organizer.LocationSelectionResult
import yo.lib.mp.model.location.LocationId

/**
 * The app's start: hosts the location screen and does what it asks of its host. Opened with
 * EXTRA_PICKER it is the picker that hands the chosen id back as "extraLocationId".
 */
class LocationSearchActivity : AppCompatActivity() {
    private val locationManager
        get() = Host.geti().getModel().getLocationManager()
    private val isPicker
        get() = intent.getBooleanExtra(EXTRA_PICKER, false)
    private val fragment
        get() = supportFragmentManager.findFragmentById(android.R.id.content) as LocationSearchFragment?
    private var permissionRequest: PermissionRequest? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Registered before super.onCreate so that a fragment restored there is bound as well.
        supportFragmentManager.addFragmentOnAttachListener { _, f -> if (f is LocationSearchFragment) bind(f) }
        super.onCreate(savedInstanceState)
        // Runs only on first creation; after recreation the fragment manager restores the screen
        // itself.
        if (savedInstanceState == null) showScreen()
    }

    /**
     * The location screen as the model now stands; the initial home search while no home is set.
     */
    private fun showScreen() {
        val fragment = if (isPicker) LocationSearchFragment.newPickerInstance() else
            LocationSearchFragment.newInstance(!locationManager.isHomeSet(), false)
        supportFragmentManager.beginTransaction().replace(android.R.id.content, fragment).commit()
    }

    private fun bind(fragment: LocationSearchFragment) {
        val presenter = fragment.presenter
        val query = intent.getStringExtra(LocationSearchLauncher.EXTRA_QUERY)
        // A picker opened with a query types that query into the screen each time the screen
        // opens.
        if (isPicker && !query.isNullOrEmpty()) presenter.openSignal.add { presenter.onTextInput(query) }
        presenter.resultSignal.add { onResult(it!!) }
        presenter.commandSignal.add { onCommand(it!!) }
        presenter.toastSignal.add { Toast.makeText(this, it!!.text, it.duration).show() }
        presenter.requestPermissionsSignal.add {
            permissionRequest = it
            ActivityCompat.requestPermissions(this, it!!.permissions, PERMISSION_REQUEST)
        }
    }

    private fun onResult(result: LocationSelectionResult) {
        val id = result.locationId
        // As a picker, hands back the id, which may be null, and leaves the model untouched.
        if (isPicker) {
            setResult(RESULT_OK, Intent().putExtra("extraLocationId", id))
            finish()
            return
        }
        if (id != null) {
            locationManager.setSelectedId(id)
            if (result.explicitHome) locationManager.setFixedHomeId(id)
        } else if (result.explicitHome) {
            locationManager.setSelectedId(LocationId.HOME)
        }
        // Rebuilds the screen so it reflects the new selection and home state.
        showScreen()
    }

    private fun onCommand(command: NavigationCommand) {
        // Command codes match the request codes: 9 edits a location and 10 opens a picker, each
        // carrying the command's data. 12 and 13 close the activity, and other codes are ignored.
        when (command.code) {
            9 -> startActivityForResult(Intent(this, LocationPropertiesActivity::class.java).putExtras(command.data!!), EDIT_REQUEST)
            10 -> startActivityForResult(Intent(this, LocationSearchActivity::class.java).putExtra(EXTRA_PICKER, true)
                .putExtras(command.data!!), PICKER_REQUEST)
            12, 13 -> finish()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Without a fragment the result is dropped.
        val presenter = fragment?.presenter ?: return
        when (requestCode) {
            // Only confirmed edits reach the presenter, while a picker result is always passed on
            // along with its success flag.
            EDIT_REQUEST -> if (resultCode == RESULT_OK && data != null) presenter.onLocationPropertiesFinish(data)
            PICKER_REQUEST -> presenter.onLocationSearchResult(resultCode == RESULT_OK, data)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Cleared before the callback runs, so a request made from inside the callback is kept.
        val request = permissionRequest ?: return
        permissionRequest = null
        request.callback?.onResult(grantResults)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // The fragment gets the back press first; the activity handles it only when the fragment
        // declines.
        if (fragment?.doBackPressed() != true) super.onBackPressed()
    }

    companion object {
        const val EXTRA_PICKER = "extra_picker"
        private const val EDIT_REQUEST = 9
        private const val PICKER_REQUEST = 10
        private const val PERMISSION_REQUEST = 1
    }
}
