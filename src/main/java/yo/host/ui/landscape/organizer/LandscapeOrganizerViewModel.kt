/*
 * Publishes the chosen landscape id as LiveData that observers can only read. Each choice wraps
 * the id in a new result that replaces the previous one.
 */
package yo.host.ui.landscape.organizer

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import yo.host.ui.landscape.organizer.model.result.LandscapeOrganizerResult

/**
 * Holds the landscape organizer's outcome: the landscape the user chose.
 */
class LandscapeOrganizerViewModel : ViewModel() {
    private val _result = MutableLiveData<LandscapeOrganizerResult>()
    val result: LiveData<LandscapeOrganizerResult> get() = _result

    fun onLandscapeChosen(landscapeId: String) {
        // Assigning value must happen on the main thread, and observers get only the latest
        // result.
        _result.value = LandscapeOrganizerResult(landscapeId)
    }
}
