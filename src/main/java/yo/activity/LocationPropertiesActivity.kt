/*
 * Fills the name field from the location info of the resolved id, but only on first creation, so
 * an edit restored after recreation is kept. OK trims the text, renames the location through the
 * location manager and returns RESULT_OK with the id. Cancel just finishes, which leaves the
 * result as cancelled.
 */
package yo.activity

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import yo.app.R
import yo.host.Host
import yo.lib.mp.model.location.LocationInfoCollection

/**
 * Renames a location ("extra_location_id", "#home" for home); the result tells the id and that it
 * was renamed.
 */
class LocationPropertiesActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.location_properties_activity)
        val locationManager = Host.geti().getModel().getLocationManager()
        // The id extra is required; a missing one throws here.
        val id = intent.getStringExtra("extra_location_id")!!
        val name = findViewById<EditText>(R.id.location_name)
        if (savedInstanceState == null) name.setText(LocationInfoCollection.get(locationManager.resolveId(id)).getName())
        findViewById<Button>(R.id.ok_button).setOnClickListener {
            locationManager.rename(id, name.text.toString().trim())
            setResult(RESULT_OK, Intent().putExtra("extra_location_id", id).putExtra("extra_location_renamed", true))
            finish()
        }
        findViewById<Button>(R.id.cancel_button).setOnClickListener { finish() }
    }
}
