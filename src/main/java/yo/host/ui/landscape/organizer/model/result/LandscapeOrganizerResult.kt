package yo.host.ui.landscape.organizer.model.result

import android.content.Intent

class LandscapeOrganizerResult(val landscapeId: String) {
    fun writeToIntent(intent: Intent) {
        // Readers must look the id up under EXTRA_LANDSCAPE_ID.
        intent.putExtra(EXTRA_LANDSCAPE_ID, landscapeId)
    }

    companion object {
        /** The chosen landscape's id in the result intent. */
        const val EXTRA_LANDSCAPE_ID = "extraLandscapeId"
    }
}
