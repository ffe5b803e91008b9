/*
 * Drives a location search and recents screen without touching views. It keeps the rows in the
 * observable listItems and reports row updates, moves, progress, errors, navigation commands and
 * the final choice through Signal and EventValue fields. Typed text goes through
 * onSearchTextChanged, which either filters the recents in memory or schedules a debounced
 * DelayedSearchTask; that task runs a JsonDownloadTask whose JSON array becomes suggestion rows,
 * and a suggestion without cached LocationInfo is downloaded before it is selected. Home is set
 * either by pinning a fixed id through setHomeLocation or by turning geolocation on after
 * location-settings and fine-location permission checks. homeLocationId and homeChanged collect
 * the home choice until onBackPressed or onSearchSubmit report it, while open() rebuilds the list
 * and release() disposes most signals and cancels running tasks.
 */
package yo.host.ui.location.organizer

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.widget.Toast
import java.util.Locale
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import lib.android.AndroidHost
import lib.android.Logger
import lib.android.lifecycle.EventValue
import lib.android.lifecycle.ObservableValue
import lib.android.system.util.LocationSettings
import lib.android.system.util.PermissionUtil
import app.activity.ActivityResults
import app.activity.PermissionCallback
import app.core.server.api.config.ServerConfig
import app.view.animation.base.Animator
import rs.lib.mp.Analytics
import rs.lib.mp.CrashReporter
import rs.lib.mp.RsBuild
import rs.lib.mp.RsError
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal
import rs.lib.mp.event.createListener
import rs.lib.mp.json.JsonDownloadTask
import rs.lib.mp.json.JsonUtil
import rs.lib.mp.locale.Localization
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.thread.ThreadUtil
import rs.lib.mp.time.TimeFormat
import rs.lib.mp.time.TimeFormatSettings
import rs.lib.mp.time.TimeUtil
import rs.lib.util.Assertions
import rs.lib.util.TextUtil
import yo.activity.LocationSearchLauncher
import yo.activity.LocationSelectionListener
import yo.app.R
import yo.host.Host
import yo.host.HostPermissions
import yo.host.geolocation.GeoLocationMonitor
import yo.host.geolocation.GeoLocationRequestTask
import yo.host.license.AppStore
import yo.host.license.Store
import yo.host.license.ads.AdRollout
import yo.host.ui.landscape.shared.event.NavigationCommand
import yo.host.ui.landscape.shared.event.PermissionRationaleRequest
import yo.host.ui.landscape.shared.event.PermissionRequest
import yo.host.ui.landscape.shared.event.ToastMessage
import yo.host.ui.landscape.shared.permission.DefaultPermissionController
import yo.host.ui.landscape.shared.permission.PermissionController
import yo.host.ui.location.organizer.time.TimeTicker
import yo.host.ui.location.organizer.view.AdListItem
import yo.host.ui.location.organizer.view.ListItem
import yo.host.ui.location.organizer.view.LocationListItem
import yo.host.ui.location.organizer.weather.RecentWeatherLoader
import yo.lib.model.server.LocationServer
import yo.lib.mp.model.location.LocationId
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.LocationInfoDownloadTask
import yo.lib.mp.model.location.LocationInfoRequest
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.location.RecentMoveCallback

class LocationSearchController {
    /**
     * Used only for the fine-location permission checks and the system location-settings checks
     * further down.
     */
    private val context: Context = AndroidHost.geti().getContext()
    /**
     * Bound to the main looper; the debounced searches and the weather-finished handler are posted
     * here, so both touch listItems on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Resolved on first access, so building the controller does not reach the host model's
     * location manager until a method needs it.
     */
    private val locationService: LocationManager by lazy {
        Host.geti().getModel().getLocationManager()
    }
    private val locationModel: LocationManager
        get() = this.locationService
    /**
     * When true the list shows only the selected location, every non-null selection is reported as
     * explicit home and marked isFromRecents, and permission results go through
     * onInitialHomeSearchPermissionResult.
     */
    private var isLocationListFromRecents = false
    /**
     * Some methods edit this list in place through get() and then post the changed index on
     * itemUpdateSignal; others replace it with set(). A caller that keeps an index must expect
     * either style.
     */
    val listItems = ObservableValue<MutableList<ListItem>>(ArrayList())
    /**
     * Values written here are 0 by hideProgress and onLoadingStateCheck, 1 by showProgress, and 4
     * by startHomeSearch and by resetSearchState while a home search is started.
     */
    val progressState = ObservableValue<Int>(0)
    val errorMessageSignal = EventValue<String>()

    val listSignal = EventValue<List<ListItem>>()

    val errorSignal = EventValue<String>()
    val suggestionSignal = Signal<String>()
    val queryTextSignal = Signal<String>()
    val menuSignal = Signal<List<Int>>()
    /**
     * Only this class can swap the instance; outside code can still listen to it.
     */
    var resetSignal = Signal<Any>()
        private set
    val itemUpdateSignal = EventValue<Int>()
    val progressVisibilitySignal = Signal<Int>()
    val moveSignal = Signal<Array<Int>>()
    val loadingSignal = Signal<Array<Int>>()
    val homeSearchSignal = Signal<Any>()
    val closeSignal = Signal<Any>()
    val scrollSignal = Signal<Int>()
    /**
     * Receives a long toast when a geolocation request fails with an error and finds no location.
     */
    @JvmField
    val toastSignal = Signal<ToastMessage>()
    @JvmField
    var commandSignal = EventValue<NavigationCommand>()
    @JvmField
    var resultSignal = EventValue<LocationSelectionResult>()
    @JvmField
    var openSignal = EventValue<Any>()
    @JvmField
    var destroySignal = EventValue<Any>()
    @JvmField
    var selectionResultSignal = EventValue<Boolean>()
    @JvmField
    var reopenSignal = EventValue<Any>()
    @JvmField
    var requestPermissionsSignal = EventValue<PermissionRequest>()
    /**
     * Holds the last rationale request; requestLocationTrack sets it and nothing in this class
     * clears it.
     */
    val permissionRequestSignal = ObservableValue<PermissionRationaleRequest?>(null)
    /**
     * The trimmed query a DelayedSearchTask reads when it runs, not when it is created. Also used
     * in the nothing-found message; null after each text change until a search is scheduled.
     */
    private var searchQuery: String? = null
    /**
     * Together with infoTask, records the last failed search or info-load event so
     * onLoadingStateCheck can resolve its error callback.
     */
    private var lastError: RsError? = null
    /**
     * True only while onTextInput dispatches queryTextSignal. If onSearchTextChanged is reached
     * during that dispatch, the search is posted at once instead of after searchDelayMs.
     */
    private var isSettingQueryText = false
    /**
     * The suggestion whose LocationInfo is downloading; set in onSuggestionClick before loadInfo
     * and read by infoLoadFinishSignal.
     */
    private var pendingInfoItem: LocationListItem? = null
    private var isVisible = false
    /**
     * The scheduled search runnable; cancelled through its flag, since the handler callback itself
     * is not removed.
     */
    private var searchRunnable: DelayedSearchTask? = null
    private var searchTask: JsonDownloadTask? = null
    private var infoLoadTask: LocationInfoDownloadTask? = null
    private var infoTask: TaskEvent? = null
    /**
     * open() returns early while either animation field is non-null, and onCloseAnimationEnd waits
     * for both to be null.
     */
    private var openAnimation: Animator? = null
    private var closeAnimation: Animator? = null
    /**
     * Sent in every LocationSelectionResult. open() resets it to false; favorite changes,
     * deletions and home changes set it to true.
     */
    private var wasOpened = false
    private var geoRequestTask: GeoLocationRequestTask? = null
    /**
     * Debounce for typed text: each change cancels the previous runnable, so a search runs 500 ms
     * after the last keystroke.
     */
    private val searchDelayMs = 500L
    /**
     * Chooses whether showHomeSearchResult dispatches homeSearchSignal (true) or closeSignal
     * (false).
     */
    private var homeEnabled = true
    /**
     * Permission checks in trackHome and detectHome2 go through this, so setGeoFeatures can
     * replace it.
     */
    private var geoFeatures: PermissionController = DefaultPermissionController()
    /**
     * Set when detectHome2 sends the user to location settings; onActivityResume then rebuilds the
     * home row once and clears it.
     */
    private var homeDetectPending = false
    /**
     * Computed by updateHomeFlags and read by createHomeItem to decide whether the home row shows
     * its button.
     */
    private var useCurrentLocationVisible = false
    /**
     * Per-location weather store. Its onLoadFinish listener is added in open() and removed in
     * onDestroyView.
     */
    private val weatherCache = RecentWeatherLoader()
    /**
     * Starts true; updateShowWeather rewrites it from the remote flag and homeSearchMode.
     */
    private var showWeather = true
    private var isActive = true
    /**
     * The home id that onBackPressed and onSearchSubmit pass to selectLocationAndClose;
     * homeChanged becomes its explicitHome flag.
     */
    private var homeLocationId: String? = null
    private var homeChanged = false
    /**
     * The last parsed suggestion list; search() skips the progress indicator when it is non-empty.
     */
    private var suggestions: List<ListItem>? = null
    /**
     * True after the properties screen was opened for the home row (menu id 0). Saved across
     * instance state and read and cleared by onLocationSearchResult.
     */
    private var isHomeSearch = false
    /**
     * True between startHomeSearch and showHomeSearchResult. While set, any location that gets
     * picked becomes the fixed home and closes the screen.
     */
    private var homeSearchStarted = false
    private var resultCallback: LocationSelectionListener? = null
    /**
     * Set from outside. While true, rows lose menus, icons, drag, delete, clock text and weather,
     * and the clock ticker is not started.
     */
    private var homeSearchMode = false
    /**
     * True while the query is non-empty or a home search is started, so onBackPressed ends the
     * search view instead of reporting a selection.
     */
    private var pendingClose = false
    /**
     * Ticker whose onTick drives timeTickSignal; refreshList starts it and onDestroyView or
     * release stop it.
     */
    private val locationChangeHelper = TimeTicker()

    /**
     * Kotlin runs initializers in declaration order, so this runs before the listener properties
     * below exist; updateShowWeather must not reach them.
     */
    init {
        updateShowWeather()
    }

    /**
     * Runs on each error of the info download. It shows the user message and stores the event and
     * error for onLoadingStateCheck; the task keeps running because the finish listener stays
     * attached.
     */
    private val infoLoadErrorSignal = createListener { event: Event? ->
        val taskEvent = event as TaskEvent
        taskEvent.consume()
        val task = infoLoadTask
        if (task != null) {
            val error = task.getError()
            if (error != null) {
                showError(error)
            }
        }
        // Kept even when the task reference is already null, so a later retry check can still find
        // the event.
        infoTask = taskEvent
        lastError = infoLoadTask?.getError()
    }

    /**
     * Detaches the error listener first, so a finished task cannot report errors into this
     * controller. Cancelled or failed loads stop here; a successful one normalizes the id and then
     * selects it.
     */
    private val infoLoadFinishSignal = createListener { _: Event? ->
        logInfo("onInfoLoadFinish")
        // cancelInfoLoadTask removes this listener before nulling the field, so a cancelled load
        // normally never reaches this point.
        val task = infoLoadTask ?: throw IllegalStateException("Required value was null.")
        task.onErrorSignal.remove(infoLoadErrorSignal)
        infoLoadTask = null
        if (task.isCancelled) {
            return@createListener
        }
        hideProgress()
        infoLoadTask = null
        // A load that failed selects nothing; infoLoadErrorSignal has shown its error.
        if (task.getError() != null) {
            return@createListener
        }
        // Must have been set by onSuggestionClick; the id is normalized in place so the selection
        // and any home id use the canonical form.
        val item = pendingInfoItem ?: throw IllegalStateException("Required value was null.")
        item.id = LocationId.normalize(item.id)

        // A home search in progress turns the downloaded location into the fixed home and closes
        // with explicitHome true, skipping selectItem.
        if (homeSearchStarted) {
            setHomeLocation(item.id)
            selectLocationAndClose(item.id, true)
            return@createListener
        }

        selectItem(item)
    }

    /**
     * Toggles a row's favorite flag in the model and keeps the visible list in step. Asking for
     * the state a row already has throws in debug builds and is only reported in release builds.
     */
    private fun updateFavoriteState(item: LocationListItem, value: Boolean) {
        Logger.info("LocationSearchController", "updateFavoriteState: " + item.id + " -> isFavorite=" + value)
        if (item.isFavorite == value) {
            val message = "Location " + item.id + " already isFavorite=" + value
            if (RsBuild.isDebug) {
                throw IllegalStateException(message)
            }
            CrashReporter.logException(RuntimeException(message))
            return
        }
        wasOpened = true
        item.isFavorite = value
        item.iconId = favoriteIconRes(value)
        // Favoriting the selected location takes a two-step path: setFavorite, then addRecent
        // inside its callback, then handleRecentMoved once the recent is placed.
        val isCurrent = (locationModel.getSelectedId() == item.id)
        val id = item.id ?: throw IllegalStateException("Required value was null.")
        if (value && isCurrent) {
            // The 0, 0 passed on only reach the log; handleRecentMoved finds the old and new
            // indices itself.
            val recentAddedCallback = object : RecentMoveCallback {
                override fun onMoved(from: Int, to: Int, locationId: String) {
                    handleRecentMoved(0, 0, locationId)
                }
            }
            val favoriteSetCallback = object : RecentMoveCallback {
                override fun onMoved(from: Int, to: Int, locationId: String) {
                    locationModel.addRecent(id, recentAddedCallback)
                }
            }
            locationModel.setFavorite(id, true, favoriteSetCallback)
            // The list is rebuilt right away instead of waiting for the callbacks, and the row's
            // new index is posted; -1 is posted if the id is no longer listed.
            val list = collectListItems()
            listItems.get().clear()
            listItems.get().addAll(list)
            var index = -1
            for (i in list.withIndex()) {
                var item = i.value
                if (item !is LocationListItem) continue
                if (item.id == id) {
                    index = i.index
                    break
                }
            }
            itemUpdateSignal.post(index)
        } else {
            // Any other change relies on the model's callback to report the move, and
            // handleRecentMoved does the list rebuild.
            val moveCallback = object : RecentMoveCallback {
                override fun onMoved(from: Int, to: Int, locationId: String) {
                    handleRecentMoved(from, to, locationId)
                }
            }
            locationModel.setFavorite(id, value, moveCallback)
        }
        // A location that is no longer a favorite keeps no cached weather.
        if (!value) {
            weatherCache.remove(id)
        }
    }

    /**
     * Replaces row 0 with a freshly built home row, for example after geolocation or permission
     * changed. removeAt(0) throws on an empty list, so callers check isHomeItemFirst first.
     */
    private fun trackHomeLocation() {
        val homeInfo = createHomeItem()
        val list = listItems.get()
        list.removeAt(0)
        if (list.isEmpty()) {
            list.add(homeInfo)
        } else {
            list.add(0, homeInfo)
        }
        itemUpdateSignal.post(0)
    }

    /**
     * Formats the current wall-clock time in the location's time zone; LocationInfoCollection.get
     * must already hold the info for item.id.
     */
    private fun updateLocationTime(item: LocationListItem) {
        val info = LocationInfoCollection.get(item.id)
        item.time = TimeFormat.formatTime(TimeFormatSettings.get(), TimeUtil.toLocalTime(System.currentTimeMillis(), info.getTimeZone()), false, true, false)
    }

    /**
     * On each tick, only rows that already show a time get a new one. collectListItems gives time
     * text only to favorites in a zone other than home's, so other rows stay untouched.
     */
    private val timeTickSignal = createListener { _: Any? ->
        val items = listItems.get()
        var i = 0
        val n = items.size
        while (i < n) {
            val recent = items[i] as? LocationListItem
            if (recent != null) {
                if (recent.time != null) {
                    Logger.debug("LocationSearchController", "onTimeTick: updating time for " + recent.id)
                    updateLocationTime(recent)

                    itemUpdateSignal.post(i)
                }
            }
            i++
        }
    }

    /**
     * The delete menu entry reaches the same path as the remove button.
     */
    private fun onDeleteMenuItemSelected(item: LocationListItem) {
        Logger.info("LocationSearchController", "onDeleteMenuItemSelected: " + item.id)
        removeRecent(item)
    }

    /**
     * The weather column needs the remote flag on and home-search mode off. Example: flag true
     * with homeSearchMode true gives showWeather false; the log prints the flag, not the result.
     */
    private fun updateShowWeather() {
        val controller = Host.geti()
        val value = controller.getRemoteConfig().getBoolean("show_weather_in_location_search")
        val show = value && !homeSearchMode
        Logger.debug("LocationSearchController", "updateShowWeather: showWeather=%b", value)
        if (showWeather == show) return

        showWeather = show
    }

    /**
     * Handles a submitted query. It stops geolocation, clears the home spinner and any pending
     * debounce, then opens the location properties screen with the text.
     */
    fun onFullSearch(text: String) {
        var text = text
        cancelGeoRequest()
        clearHomeItemState()
        // The trim predicate drops spaces and control characters at both ends.
        if (!TextUtils.isEmpty(text)) text = text.trim { it <= ' ' }
        logInfo("onFullSearch: %s", text)
        if (searchRunnable != null) searchRunnable!!.setCancelled(true)
        val queryLength = requiredLength(text)
        val textLength = text.length
        // An empty query after trimming does nothing.
        if (textLength == 0) return
        val hasSpecials = TextUtil.containsIdeographs(text)
        // Ideographic text never gets the hint. Example: "a" has length 1 against a required 2, so
        // only the hint is shown; "ab" proceeds.
        if (textLength < queryLength && !hasSpecials) {
            suggestionSignal.dispatch(Localization.translate("Enter at least 3 characters"))
            return
        }

        openLocationProperties(text, false)
    }

    /**
     * The cast throws for any row that is not a LocationListItem. The home row starts home
     * detection; every other row flips its favorite state.
     */
    fun onItemClick(item: ListItem) {
        val recent = item as LocationListItem
        if (recent.isHome) {
            detectHome()
            return
        }
        val value = !recent.isFavorite
        updateFavoriteState(recent, value)
    }

    /**
     * Swaps two recents in the model only; listItems is not reordered here. loadingSignal gives
     * the view both indices, and the model's callbacks refresh the rows later.
     */
    fun onItemMove(index1: Int, index2: Int) {
        val list = listItems.get()
        // A drop onto a row that is not a location, such as the ad row, is ignored; the source row
        // must be a location row or the cast throws.
        if (list[index2] !is LocationListItem) return
        val item1 = list[index1] as LocationListItem
        val item2 = list[index2] as LocationListItem
        loadingSignal.dispatch(arrayOf(index1, index2))

        val id1 = item1.id ?: throw IllegalStateException("Required value was null.")
        val id2 = item2.id ?: throw IllegalStateException("Required value was null.")
        locationModel.swapRecents(id1, id2)
    }

    /**
     * A favorite is unfavorited right away. Any other row only gets scrollSignal with its index,
     * and the view decides what follows; deletion itself arrives through onDeleteConfirmed.
     */
    fun onItemRemoveClick(index: Int) {
        val list = listItems.get()
        val item = list[index] as LocationListItem
        if (item.isFavorite) {
            removeRecent(item)
            wasOpened = true
            return
        }
        scrollSignal.dispatch(index)
    }

    /**
     * Removes the location from the model; the list refresh is left to the model's own
     * notifications or a later refresh.
     */
    fun onDeleteConfirmed(locationId: String) {
        locationModel.removeLocation(locationId)
        wasOpened = true
    }

    /**
     * Reads the properties screen result. A changed home rebuilds the whole list; a rename
     * rebuilds it in place and posts only the renamed row; other results change nothing.
     */
    fun onLocationPropertiesFinish(data: Intent) {
        ThreadUtil.assertMainThread()
        val locationId = data.getStringExtra("extra_location_id")
        val locationChanged = data.getBooleanExtra("exta_location_changed", false)
        val locationRenamed = data.getBooleanExtra("extra_location_renamed", false)
        logInfo("onLocationPropertiesFinish: location=" + locationId + ", homeChanged=" + locationChanged + ", renamed=" + locationRenamed)

        // The changed flag also makes the later back or submit report explicitHome true.
        if (locationChanged) homeChanged = true
        if (locationChanged) updateHomeFlags()

        if (locationChanged) {
            refreshList()
            return
        }
        if (locationRenamed) {
            val items = collectListItems()
            var index = -1
            for (i in items.withIndex()) {
                val item = i.value
                // The extra id is passed through resolveId before comparing, so an alias matches
                // its resolved row id.
                if ((item is LocationListItem) && locationModel.resolveId(locationId) == item.id) {
                    index = i.index
                    break
                }
            }
            listItems.get().clear()
            listItems.get().addAll(items)
            itemUpdateSignal.post(index)
            return
        }
    }

    /**
     * Handles the result of the location search screen; a missing or empty id is ignored.
     */
    fun onLocationSearchResult(resultOk: Boolean, data: Intent?) {
        logInfo("onLocationSearchResult")
        ThreadUtil.assertMainThread()
        // The flag is read and cleared before the result check, so a cancelled search also ends
        // the home-search state.
        val wasHomeSearch = isHomeSearch
        isHomeSearch = false
        if (!resultOk) return
        val intent = data ?: throw IllegalStateException("Required value was null.")
        val locationId = intent.getStringExtra("extraLocationId")
        if (TextUtils.isEmpty(locationId)) return
        logInfo("onLocationSearchResult: " + locationId)
        // The order matters: an active home search wins, then a home search started from the menu,
        // and only otherwise is the picked location selected as non-home.
        if (homeSearchStarted) {
            setHomeLocation(locationId)
            selectLocationAndClose(locationId, true)
            return
        }

        // Home picked through the menu: pin it, recompute the home button, invalidate then apply
        // the model, and stay open with a rebuilt list.
        if (wasHomeSearch) {
            setHomeLocation(locationId)
            updateHomeFlags()
            locationModel.invalidate()
            locationModel.apply()
            refreshList()
            return
        }

        selectLocationAndClose(locationId, false)
    }

    /**
     * Builds the menu ids matching onMenuItemSelected. The home row gets 0 and 2; other rows get 2
     * and 3; deletable rows also get 1. Example: a deletable recent gives [1, 2, 3].
     */
    fun onMenuButtonClick(item: ListItem) {
        logInfo("onMenuButtonClick: %s", item)
        clearHomeItemState()
        cancelGeoRequest()
        val ids = ArrayList<Int>()
        if (item.isHome) ids.add(0)
        if (item.canDelete) ids.add(1)
        ids.add(2)
        if (!item.isHome) ids.add(3)
        menuSignal.dispatch(ids)
    }

    /**
     * 0 opens the search for a new home, 3 pins the row as home, 2 opens the editor and 1 starts
     * removal; any other id throws.
     */
    fun onMenuItemSelected(id: Int, item: LocationListItem) {
        logInfo("onMenuItemSelected: item id=" + id + ", item=" + item)
        when (id) {
            0 -> openLocationProperties("", true)
            // invalidate comes before apply so the model recomputes with the new fixed home;
            // wasOpened marks that the user changed something.
            3 -> {
                setHomeLocation(item.id)
                updateHomeFlags()
                locationModel.invalidate()
                locationModel.apply()
                wasOpened = true
                refreshList()
            }
            2 -> openLocationEditor(item)
            1 -> onDeleteMenuItemSelected(item)
            else -> throw IllegalArgumentException("Unexpected item id = " + id)
        }
    }

    /**
     * A home search still running when the screen closes is ended here, so the list and home state
     * are restored.
     */
    fun onCloseSearchScreen() {
        commandSignal.post(NavigationCommand(12))
        if (homeSearchStarted) {
            showHomeSearchResult()
        }
    }

    /**
     * Only portrait reopens the search; other orientation values are ignored.
     */
    fun onOrientationChangedTo(value: Int) {
        when (value) {
            Configuration.ORIENTATION_PORTRAIT -> {
                logInfo("onOrientationChangedTo: " + value + " reopening search")
                reopenSignal.post()
            }
        }
    }

    /**
     * The flag is cleared right after dispatch, so only changes triggered inside the dispatch skip
     * the debounce.
     */
    fun onTextInput(text: String) {
        isSettingQueryText = true
        queryTextSignal.dispatch(text)
        isSettingQueryText = false
    }

    /**
     * Restores isHomeSearch from the key onSaveInstanceState writes; homeSearchStarted is not part
     * of the saved state.
     */
    fun onRestoreInstanceState(bundle: Bundle) {
        isHomeSearch = bundle.getBoolean("KEY_HOME_SEARCH_STARTED")
        logInfo("onRestoreInstanceState: myIsHomeSearchStarted=%b", isHomeSearch)
    }

    /**
     * Ends the controller: most signals are disposed or cleared, all three tasks and the debounce
     * are cancelled, and the weather loader and ticker are stopped. Must run on the main thread;
     * the signals cannot be used afterwards.
     */
    fun release() {
        ThreadUtil.assertMainThread()
        listItems.dispose()
        progressState.dispose()
        selectionResultSignal.dispose()
        reopenSignal.dispose()
        errorMessageSignal.dispose()
        listSignal.dispose()
        errorSignal.dispose()
        suggestionSignal.removeAll()
        menuSignal.removeAll()
        resetSignal.removeAll()
        itemUpdateSignal.dispose()
        progressVisibilitySignal.removeAll()
        moveSignal.removeAll()
        loadingSignal.removeAll()
        homeSearchSignal.removeAll()
        closeSignal.removeAll()
        toastSignal.removeAll()
        commandSignal.dispose()
        resultSignal.dispose()
        requestPermissionsSignal.dispose()
        permissionRequestSignal.dispose()
        queryTextSignal.removeAll()
        // Cancelling after the signals are disposed is safe only because each cancel method
        // detaches its listeners before cancelling the task.
        cancelInfoLoadTask()
        cancelGeoRequest()
        cancelSearch()
        requestPermissionsSignal.dispose()
        resultCallback = null
        weatherCache.dispose()
        weatherCache.onLoadFinish.removeAllListeners()
        if (locationChangeHelper.isRunning()) {
            locationChangeHelper.stop()
        }
    }

    /**
     * Hides progress, then looks for a failed task that still waits on its error callback. The
     * search is checked before the info load; the first match shows progress again and calls
     * resolve(true, true).
     */
    fun onLoadingStateCheck() {
        progressState.set(0)
        // searchTask stays set after a failed search, because suggestionsFinishSignal returns
        // before nulling it, which is what lets this branch find it.
        if (searchTask != null && infoTask != null && lastError != null) {
            showProgress()
            val task = infoTask
            if (task != null) {
                val request = task.getErrorCallback()
                if (request != null) {
                    request.resolve(true, true)
                }
            }
            return
        }
        if (infoLoadTask != null && infoTask != null && lastError != null) {
            showProgress()
            val task = infoTask
            if (task != null) {
                val request = task.getErrorCallback()
                if (request != null) {
                    request.resolve(true, true)
                }
            }
            return
        }
    }

    /**
     * Stores isHomeSearch; onRestoreInstanceState reads the same key back.
     */
    fun onSaveInstanceState(bundle: Bundle) {
        bundle.putBoolean("KEY_HOME_SEARCH_STARTED", isHomeSearch)
    }

    /**
     * Routes each text change. Outside a home search: empty text rebuilds the list and short text
     * filters recents. In a home search, short text just clears. Long enough text schedules a
     * remote search.
     */
    fun onSearchTextChanged(text: String) {
        var text = text
        if (!TextUtils.isEmpty(text)) text = text.trim()
        logInfo("onSearchTextChanged: %s", text)
        searchQuery = null
        if (searchRunnable != null) searchRunnable!!.setCancelled(true)
        val queryLength = requiredLength(text)
        // Example with a required length of 2: "" rebuilds the recents, "p" filters them, and "pa"
        // clears the list and schedules a search for "pa".
        val isEmptyQuery = text.isEmpty() && !homeSearchStarted
        pendingClose = !isEmptyQuery
        // An empty query outside a home search restores the normal list and leaves pendingClose
        // false, so back then reports the selection.
        if (isEmptyQuery) refreshList()
        else if (text.length < queryLength && !homeSearchStarted) {
            resetSearchState()
            filterRecents(text)
        } else if (text.length < queryLength && homeSearchStarted) {
            resetSearchState()
        } else {
            clearList()
            searchQuery = text
            val runnable = DelayedSearchTask()
            // Text set through onTextInput searches at once; typed text waits searchDelayMs.
            if (isSettingQueryText) mainHandler.post(runnable)
            else mainHandler.postDelayed(runnable, searchDelayMs)
            searchRunnable = runnable
        }
    }

    /**
     * Stops periodic work tied to the view. Removing the tick listeners lets the next refreshList
     * add timeTickSignal again without doubling it.
     */
    fun onDestroyView() {
        destroySignal.post()
        if (locationChangeHelper.isRunning()) {
            locationChangeHelper.stop()
        }
        // open() adds the weather listener again, so open and destroy must stay paired.
        locationChangeHelper.onTick.removeAllListeners()

        weatherCache.onLoadFinish.removeListener(weatherFinishSignal)
        pendingClose = false
    }

    /**
     * An OK result must carry data or this throws; only the first recognizer proposal is used,
     * through the same path as typed text.
     */
    fun onSpeechResult(result: ActivityResults.Result) {
        if (!result.isOk) return
        val resultData = result.data
                ?: throw IllegalStateException("Required value was null.")
        val proposals = resultData.getStringArrayListExtra("android.speech.extra.RESULTS")
        if (proposals == null || proposals.isEmpty()) return
        onTextInput(proposals[0])
    }

    /**
     * Picks a suggestion. A location with cached info, or the home row, is selected at once;
     * otherwise its info is downloaded and infoLoadFinishSignal finishes the selection.
     */
    fun onSuggestionClick(item: LocationListItem) {
        logInfo("onSuggestionClick: " + item)
        cancelGeoRequest()
        val id = item.id
        // The cache check uses the raw id; normalizing happens only on the direct path here and
        // after the download in the other.
        if (LocationInfoCollection.find(id) != null || item.isHome) {
            val normalizedId = LocationId.normalize(id)
            item.id = normalizedId
            if (homeSearchStarted) {
                setHomeLocation(normalizedId)
                selectLocationAndClose(item.id, true)
                return
            }
            selectItem(item)
            return
        }
        pendingInfoItem = item
        loadInfo(id)
    }

    /**
     * Recomputes the home button state before rebuilding, since createHomeItem reads it.
     */
    fun onRefresh() {
        ThreadUtil.assertMainThread()
        updateHomeFlags()
        refreshList()
    }

    /**
     * Restarts geolocation handling from the home row's button. Any running request is dropped and
     * row 0's spinner is cleared.
     */
    fun onUseCurrentLocationClick(item: ListItem) {
        logInfo("onUseCurrentLocationClick")
        cancelGeoRequest()
        if (item.isInProgress) {
            item.isInProgress = false
            itemUpdateSignal.post(0)
        }
        // hasLocationPermission also requires location services, so a missing permission or
        // services turned off both start the manual home search.
        if (hasLocationPermission()) {
            trackHome()
        } else {
            startHomeSearch()
        }
    }

    /**
     * Shows the screen unless an open or close animation is still pending. It recomputes the
     * weather and home flags before the rebuild so the first list already uses them.
     */
    fun open() {
        ThreadUtil.assertMainThread()
        logInfo("open: myIsAnimating=%b, myIsVisible=%b", isAnimating(), isVisible)
        if (closeAnimation != null) {
            logInfo("open: not fully closed yet")
            return
        }
        if (openAnimation != null) {
            logInfo("open: opening ...")
            return
        }
        wasOpened = false
        updateShowWeather()
        updateHomeFlags()
        isVisible = true
        // The loader and its listener start before refreshList, because collectListItems asks it
        // for weather on favorite rows.
        if (showWeather) {
            weatherCache.start()
            weatherCache.onLoadFinish.addListener(weatherFinishSignal)
        }
        refreshList()
        openSignal.post()
    }

    /**
     * The close command is posted only once neither animation field is set.
     */
    fun onCloseAnimationEnd() {
        if (isAnimating()) return
        commandSignal.post(NavigationCommand(13))
    }

    /**
     * An empty id makes the second buildArgs argument true. isHomeSearch records whether the
     * result should become home in onLocationSearchResult.
     */
    private fun openLocationProperties(locationId: String, isHome: Boolean) {
        val resultData = LocationSearchLauncher.buildArgs(locationId, TextUtils.isEmpty(locationId))
        isHomeSearch = isHome
        commandSignal.post(NavigationCommand(10, resultData))
    }

    private fun openLocationEditor(item: LocationListItem) {
        // The home row opens the editor with "#home", not its resolved id, so the editor edits
        // home itself.
        val locationId = if (item.isHome) "#home" else item.id

        if (TextUtils.isEmpty(locationId)) throw RuntimeException("locationId can't be null")
        val data = Bundle()
        data.putString("extra_location_id", locationId)
        data.putBoolean("extra_is_home", item.isHome)
        commandSignal.post(NavigationCommand(9, data))
    }

    private fun openLocationSettings() {
        commandSignal.post(NavigationCommand(11))
    }

    /**
     * Packs the host's location permissions into a request event; the callback receives the grant
     * results later.
     */
    private fun requestPermissions(callback: PermissionCallback) {
        val permissions = HostPermissions.getLocationPermissions()
        val request = PermissionRequest(permissions)
        request.callback = callback
        requestPermissionsSignal.post(request)
    }

    /**
     * Weather for one id finished loading. The work is posted to the main handler so the list is
     * read on the main thread, and rows no longer listed are ignored.
     */
    private val weatherFinishSignal = createListener { id: String ->
        mainHandler.post {
            Logger.debug("LocationSearchController", "onWeatherLoadingFinished: %s", id)
            val items = listItems.get()
            var index = -1
            for (i in items.withIndex()) {
                var item = i.value
                if (item !is LocationListItem) continue
                if (id == item.id) {
                    index = i.index
                    break
                }
            }
            // loadWeatherFor reads the now-filled cache again, moving the row from loading to
            // showing weather, or leaving it empty after a failure.
            if (index == -1) return@post

            val item = items[index] as LocationListItem
            loadWeatherFor(item)
            itemUpdateSignal.post(index)
        }
    }

    /**
     * Clears the spinner on row 0 when it is the home row; a list without a home row first is left
     * alone.
     */
    private fun clearHomeItemState() {
        ThreadUtil.assertMainThread()
        val item = if (listItems.get().isEmpty() || !listItems.get()[0].isHome) { null } else { listItems.get()[0] as LocationListItem }
        if (item != null) {
            item.isInProgress = false
            itemUpdateSignal.post(0)
        }
    }

    /**
     * Starts the remote suggestion query. Any earlier search is cancelled first, and a null query
     * stops after that.
     */
    private fun search(query: String?) {
        logInfo("search: " + query)
        cancelSearch()
        if (query == null) return
        val clientId = ServerConfig.clientId
        val lang = Localization.getLangCode(Localization.getLocale())
        // Asks for 30 results in the current locale's language code.
        val url = LocationServer.geti().composeLocationSearchUrl(clientId, query, lang, 30, "search")
        Assertions.assertNotNull(url, "searchUrl null")
        if (url == null) return
        // Progress is skipped when earlier suggestions exist, so a refined query does not flash
        // the indicator.
        var hasList = false
        if (query.length >= requiredLength(query) && suggestions != null && !suggestions!!.isEmpty()) {
            hasList = true
        }
        if (!hasList) showProgress()
        val task = JsonDownloadTask(url)
        task.setUserCanRetryAfterError(true)
        task.onErrorSignal.add(suggestionsErrorSignal)
        // Finish is added once, and its handler removes the error listener.
        task.onFinishSignal.addOnce(suggestionsFinishSignal)
        searchTask = task
        task.start()
    }

    /**
     * Reports the final choice. A null id posts selectionResultSignal true and a result without a
     * location; otherwise the callback is notified before the result is posted.
     */
    private fun selectLocationAndClose(locationId: String?, explicitHome: Boolean) {
        var explicitHome = explicitHome
        logInfo("selectLocationAndClose: id=" + locationId + ", home=" + explicitHome)
        cancelInfoLoadTask()
        if (locationId == null) {
            selectionResultSignal.post(true)
            resultSignal.post(LocationSelectionResult(null, explicitHome, wasOpened))
            return
        }
        // In recents mode every non-null choice counts as explicit home.
        if (isLocationListFromRecents) explicitHome = true
        selectionResultSignal.post(false)
        resultCallback?.onLocationSelected(locationId, explicitHome)
        val result = LocationSelectionResult(locationId, explicitHome, wasOpened)
        result.isFromRecents = isLocationListFromRecents
        resultSignal.post(result)
    }

    /**
     * A null item reports no selection; the home row passes isHome as explicitHome.
     */
    private fun selectItem(item: LocationListItem?) {
        if (item == null) {
            selectLocationAndClose(null, false)
            return
        }
        selectLocationAndClose(item.id, item.isHome)
    }

    /**
     * Pins a fixed home and turns geolocation off, so an automatic home no longer overrides it;
     * the id is kept for back or submit.
     */
    private fun setHomeLocation(homeId: String?) {
        homeChanged = true
        homeLocationId = homeId
        locationModel.setFixedHomeId(homeId)
        locationModel.setGeoLocationEnabled(false)
    }

    /**
     * Rebuilds the list after the model moved a recent and tells the view how the row moved.
     * Example: a favorite going from index 5 to 2 dispatches [5, 2] and then updates rows 5 and 2.
     */
    private fun handleRecentMoved(i1: Int, i2: Int, locationId: String) {
        logInfo("handleRecentMoved: " + locationId + "  " + i1 + " -> " + i2)
        var index1 = -1
        for (i in listItems.get().withIndex()) {
            var item = i.value
            if (item !is LocationListItem) continue
            if (locationId == item.id) {
                index1 = i.index
                break
            }
        }
        val list = collectListItems()
        listItems.get().clear()
        listItems.get().addAll(list)
        var index2 = -1
        for (i in list.withIndex()) {
            var item = i.value
            if (item !is LocationListItem) continue
            if (locationId == item.id) {
                index2 = i.index
                break
            }
        }
        // When the index did not change, only one update is posted; an id missing from either list
        // gives -1.
        if (index2 != index1) {
            moveSignal.dispatch(arrayOf(index1, index2))
            itemUpdateSignal.post(index1)
        }
        itemUpdateSignal.post(index2)
    }

    private fun clearList() {
        listItems.set(ArrayList<ListItem>())
    }

    private fun hideProgress() {
        logInfo("hideProgress")
        progressState.set(0)
    }

    /**
     * Drops suggestions and any running search and empties the list. During a home search progress
     * is set to 4 rather than hidden.
     */
    private fun resetSearchState() {
        suggestions = null
        cancelSearch()
        clearList()
        progressState.set(if (homeSearchStarted) 4 else 0)
    }

    /**
     * Ends a home search: it resets the view, rebuilds the recents and stops any search, then
     * shows the home search view or closes depending on homeEnabled.
     */
    private fun showHomeSearchResult() {
        homeSearchStarted = false
        resetSignal.dispatch()
        refreshList()
        cancelSearch()
        if (homeEnabled) {
            homeSearchSignal.dispatch()
        } else {
            closeSignal.dispatch()
        }
        // Cleared so the next back press reports the selection instead.
        pendingClose = false
    }

    private fun showError(e: RsError) {
        logInfo("showError")
        errorSignal.post(e.getUserMessage())
    }

    private fun isAnimating(): Boolean {
        return openAnimation != null || closeAnimation != null
    }

    /**
     * Below API 23 permissions are granted at install, so only the location-services setting is
     * checked there.
     */
    private fun hasLocationPermission(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !PermissionUtil.isGranted(context, "android.permission.ACCESS_FINE_LOCATION")) return false
        return LocationSettings.isLocationEnabled(context)
    }

    /**
     * Case-insensitive substring filter over the recents. On the home row the translated prefix is
     * removed first, so typing "ho" matches the home location's name, not the label. Non-location
     * rows such as ads are dropped.
     */
    private fun filterRecents(query: String) {
        val items = collectListItems()
        val filtered = ArrayList<ListItem>()
        val lowercaseQuery = query.lowercase(Locale.getDefault())
        for (i in 0 until items.size) {
            val item = items[i]
            if (item !is LocationListItem) continue
            var name = item.title
            if (item.isHome) {
                name = name.replace(homeLabel(), "")
            }
            // Icons and buttons are cleared on the rows kept, since filtered rows are not
            // interactive.
            item.iconId = 0
            item.hasButton = false
            val lowercaseName = name.lowercase(Locale.getDefault())
            if (lowercaseName.contains(lowercaseQuery)) {
                filtered.add(item)
            }
        }
        listItems.set(filtered)
    }

    /**
     * The true value is passed as given; the observer of permissionRequestSignal decides what to
     * show.
     */
    private fun requestLocationTrack() {
        permissionRequestSignal.set(PermissionRationaleRequest(true))
    }

    private fun showProgress() {
        logInfo("showProgress")
        progressState.set(1)
    }

    /**
     * Downloads LocationInfo for a picked suggestion. The earlier load is cancelled and the search
     * state reset first, then progress is shown.
     */
    private fun loadInfo(id: String?) {
        logInfo("loadInfo: " + id)
        cancelInfoLoadTask()
        resetSearchState()
        showProgress()
        val info = LocationInfoRequest(id)
        info.clientName = "LocationSearchController"
        val task = LocationInfoDownloadTask(info)
        task.setUserCanRetryAfterError(true)
        task.onErrorSignal.add(infoLoadErrorSignal)
        task.onFinishSignal.addOnce(infoLoadFinishSignal)
        // Marked manual and allowed to retry, so errors reach infoLoadErrorSignal and can be
        // resolved through onLoadingStateCheck.
        task.isManual = true
        task.start()
        infoLoadTask = task
    }

    /**
     * Rebuilds the rows and starts the clock ticker once; home-search mode never starts it.
     */
    private fun refreshList() {
        val list = collectListItems()
        listItems.set(list)
        if (homeSearchMode) return
        if (locationChangeHelper.isRunning()) return

        locationChangeHelper.onTick.addListener(timeTickSignal)
        locationChangeHelper.start()
    }

    /**
     * Sets a row's weather from the cache and loads it on demand. Example: no cache and no error
     * starts a load; stale weather stays visible while a reload runs; any earlier failure stops
     * reloading.
     */
    private fun loadWeatherFor(item: LocationListItem) {
        val id = item.id
        val isLoading = weatherCache.isLoading(id)
        val isFailed = weatherCache.isError(id)
        val weather = weatherCache.get(id)
        Logger.debug("LocationSearchController", "recent: %s loading=%b, error=%b, hasWeather=%b, isUpdated=%b", id, isLoading, isFailed, weather != null, weather != null && weather.isUpdated())
        // Both fields are reset first so a reused row does not keep its old state.
        item.weather = null
        item.isWeatherLoading = false
        if (isLoading) {
            item.isWeatherLoading = true
            return
        }
        // Without weather, a failed id is left empty rather than retried on every rebuild.
        if (weather == null) {
            if (isFailed) return
            item.isWeatherLoading = true
            weatherCache.load(id)
            return
        }
        item.weather = weather
        // Stale weather is dropped from the cache and loaded again while the old value stays on
        // the row.
        if (!weather.isUpdated()) {
            if (isFailed) return
            item.isWeatherLoading = true
            weatherCache.remove(id)
            weatherCache.load(id)
        }
    }

    /**
     * Suggestions go out through listSignal, separate from listItems.
     */
    private fun showSuggestions(list: List<ListItem>) {
        logInfo("showSuggestions: count %d", list.size)
        listSignal.post(list)
    }

    /**
     * Hides progress and shows the error; searchTask and the event are kept, so
     * onLoadingStateCheck can retry.
     */
    private val suggestionsErrorSignal = createListener { event: Event? ->
        val taskEvent = event as TaskEvent
        val task = searchTask ?: throw IllegalStateException("Required value was null.")
        hideProgress()
        taskEvent.consume()
        val e = task.getError()
        if (e != null) {
            showError(e)
            lastError = e
        }
        infoTask = taskEvent
    }

    /**
     * Turns a finished search into suggestion rows. A failed search returns before searchTask is
     * nulled, and a cancelled one shows nothing.
     */
    private val suggestionsFinishSignal = createListener { _: Event? ->
        val task = searchTask ?: throw IllegalStateException("Required value was null.")
        hideProgress()
        task.onErrorSignal.remove(suggestionsErrorSignal)
        val success = task.getError() == null
        logInfo("onSuggestionsLoadFinish: success=" + success)
        if (!success) {
            return@createListener
        }
        searchTask = null
        if (task.isCancelled) {
            return@createListener
        }
        // A reply that is not a JSON array throws in debug builds; in release it records the URL
        // and debug data, reports the error and shows the nothing-found message.
        val json = task.getJson() as? JsonArray
        if (json == null) {
            CrashReporter.setParam("debugData", task.getDebugData())
            CrashReporter.setParam("url", task.getUrl())
            val e = IllegalStateException("Not JsonArray")
            if (RsBuild.isDebug) {
                throw e
            }
            CrashReporter.logException(e)
            val message = Localization.translateFormat("Nothing was found for \"{0}\"", searchQuery)
            errorMessageSignal.post(message)
            return@createListener
        }
        logInfo("onSuggestionsLoadFinish: size=%d", json.size)
        // An empty array shows the nothing-found message only when a query is recorded.
        if (json.size == 0) {
            if (searchQuery != null) {
                val message = Localization.translateFormat("Nothing was found for \"{0}\"", searchQuery)
                errorMessageSignal.post(message)
            }
            return@createListener
        }
        val list = ArrayList<ListItem>(json.size)
        for (i in 0 until json.size) {
            try {
                val entry = json[i] as JsonObject
                // entries without a geoname id are skipped
                val id = JsonUtil.getString(entry, "geoname_id") ?: continue
                val value = JsonUtil.getString(entry, "value")
                val featureCode = JsonUtil.getString(entry, "feature_code")
                val item = LocationListItem(id)
                item.title = value ?: ""
                item.hasMenu = false
                item.isIconClickable = false
                // Rows get the airport icon when feature_code is AIRP; other codes get no icon.
                if ("AIRP" == featureCode) {
                    item.iconId = R.drawable.ic_airport_24px
                }
                item.isSearchResult = true
                list.add(item)
            } catch (e: Exception) {
                // A malformed entry throws in debug builds with the URL; in release parsing stops,
                // and the rows parsed so far are still shown.
                if (RsBuild.isDebug) {
                    val wrapped = RuntimeException("searchUrl=" + task.getUrl())
                    wrapped.initCause(e)
                    throw wrapped
                }
                break
            }
        }
        // Kept so the next search can skip its progress indicator.
        suggestions = list
        showSuggestions(list)
    }

    private fun logInfo(message: String, vararg args: Any?) {
        Logger.log("LocationSearchController", message, *args)
    }

    /**
     * Switches to manual home search: it resets the view, sets progress to 4 and shows the home
     * search view; showHomeSearchResult undoes this.
     */
    private fun startHomeSearch() {
        homeSearchStarted = true
        resetSignal.dispatch()
        progressState.set(4)
        homeSearchSignal.dispatch()
    }

    /**
     * Back from settings or another screen: when geolocation is on or a detection is pending,
     * progress is hidden and the home row is first, the home row is rebuilt.
     */
    fun onActivityResume() {
        logInfo("onActivityResume")
        // Kotlin's infix or evaluates both sides, unlike ||.
        if ((locationModel.isGeoLocationEnabled() or homeDetectPending) && progressState.get() == 0 && isHomeItemFirst()) {
            homeDetectPending = false
            trackHomeLocation()
        }
    }

    /**
     * Picks home detection up again only during a home search or in recents mode.
     */
    fun onResumeSearch() {
        if (homeSearchStarted || isLocationListFromRecents) {
            trackHome()
        }
    }

    /**
     * Turns on the automatic home: geolocation is enabled and the model invalidated then applied.
     * It then rebuilds the list or ends the home search, and reads the fixed home id for back or
     * submit.
     */
    private fun finishHomeDetection() {
        locationModel.setGeoLocationEnabled(true)
        locationModel.invalidate()
        locationModel.apply()
        useCurrentLocationVisible = false
        if (!homeSearchStarted && !isLocationListFromRecents) {
            refreshList()
        } else {
            showHomeSearchResult()
        }
        homeLocationId = locationModel.getFixedHomeId()
        homeChanged = true
    }

    /**
     * Permission result in recents mode. Denial changes nothing; a grant enables the automatic
     * home and closes with no location and explicitHome true.
     */
    private fun onInitialHomeSearchPermissionResult(granted: Boolean) {
        if (!granted) return
        finishHomeDetection()
        wasOpened = true
        homeChanged = true
        // The fixed id is read and set back with geolocation still enabled, so the model keeps
        // both after finishHomeDetection.
        homeLocationId = "#home"
        val id = locationModel.getFixedHomeId()
        logInfo("onInitialHomeSearchPermissionResult: fixedId=%s", id)
        locationModel.setFixedHomeId(id)
        locationModel.setGeoLocationEnabled(true)
        selectLocationAndClose(null, true)
    }

    /**
     * Stores a found location in the model and updates the home row with its name and id. A
     * failure with an error shows a long toast; the request is detached and the spinner cleared
     * either way.
     */
    private val geoRequestFinishSignal = createListener { event: Event? ->
        val task = (event as TaskEvent).getTask() as GeoLocationRequestTask
        val location = task.locationInfo
        logInfo("onGeoLocationRequestFinished: location=" + (location?.getId()))
        if (location != null) {
            locationModel.setGeoLocationInfo(location)
        }
        // With no home row first, the result is only stored and the request dropped.
        var item: LocationListItem? = null
        val items = listItems.get()
        if (!items.isEmpty() && items[0].isHome) {
            item = items[0] as LocationListItem
        }
        if (item == null) {
            cancelGeoRequest()
            return@createListener
        }

        if (location != null) {
            item.title = homeLabel() + location.getName()
            item.id = location.getId()
            // When the selection is the "#home" alias, the found location becomes the home that
            // back or submit reports.
            if ("#home" == locationModel.getSelectedId()) {
                homeLocationId = item.id
                homeChanged = true
            }
        } else if (task.getError() != null) {
            toastSignal.dispatch(ToastMessage(Localization.translate("Network error, location information is not accessible. Because of this, the location cannot be selected now."), Toast.LENGTH_LONG))
        }
        cancelGeoRequest()
        item.isInProgress = false
        itemUpdateSignal.post(0)
    }

    /**
     * Location services off opens their settings. On API 23 and up a rationale is shown first when
     * needed, then permission is asked for; with permission, home detection finishes.
     */
    private fun trackHome() {
        logInfo("trackHome()")
        if (!LocationSettings.isLocationEnabled(context)) {
            openLocationSettings()
            if (homeSearchStarted) {
                showHomeSearchResult()
            }
            return
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (geoFeatures.shouldShowRationale("android.permission.ACCESS_FINE_LOCATION")) {
                requestLocationTrack()
            } else {
                if (!geoFeatures.isGranted("android.permission.ACCESS_FINE_LOCATION")) {
                    // Callback paths: recents mode always goes to
                    // onInitialHomeSearchPermissionResult; otherwise a grant finishes detection
                    // and a denial starts the manual home search.
                    requestPermissions(object : PermissionCallback {
                        override fun onResult(grantResults: IntArray) {
                            val granted = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED

                            if (isLocationListFromRecents) {
                                onInitialHomeSearchPermissionResult(granted)
                                return
                            } else if (granted) {
                                finishHomeDetection()
                                return
                            }
                            startHomeSearch()
                        }
                    })
                    return
                }
                // Permission is already granted, so no request is made.
                finishHomeDetection()
            }
        } else {
            finishHomeDetection()
        }
    }

    /**
     * Marks row 0 as busy with a button and starts one geolocation request that times out after
     * 10000 ms. Row 0 must be a location row or the cast throws.
     */
    private fun startGeoRequest() {
        val item = listItems.get().first() as LocationListItem
        item.isInProgress = true
        item.hasButton = true
        itemUpdateSignal.post(0)
        // If a request is already running, the row is still marked but no second task starts.
        Assertions.assertNull(geoRequestTask, "GeoLocationRequestTask already running")
        if (geoRequestTask != null) return
        val monitor = locationModel.getGeoLocationMonitor() as GeoLocationMonitor
        val task = GeoLocationRequestTask(monitor)
        task.onFinishSignal.add(geoRequestFinishSignal)
        task.timeoutMs = 10000L
        task.start()
        geoRequestTask = task
    }

    /**
     * The same prefix is stripped again in filterRecents.
     */
    private fun homeLabel(): String {
        return Localization.translate("Home") + ": "
    }

    /**
     * Detaches the finish listener before cancelling, so a cancelled request never updates the
     * home row; with no request it does nothing.
     */
    private fun cancelGeoRequest() {
        ThreadUtil.assertMainThread()
        if (geoRequestTask != null) {
            logInfo("cancelGeoRequest: task cancelled")
            val task = geoRequestTask ?: throw IllegalStateException("Required value was null.")
            task.onFinishSignal.remove(geoRequestFinishSignal)
            task.cancel()
            geoRequestTask = null
            return
        }
    }

    /**
     * Both listeners are removed before cancelling, so a cancelled load neither shows errors nor
     * selects.
     */
    private fun cancelInfoLoadTask() {
        if (infoLoadTask != null) {
            logInfo("cancelInfoLoadTask: task cancelled")
            val task = infoLoadTask ?: throw IllegalStateException("Required value was null.")
            task.onErrorSignal.remove(infoLoadErrorSignal)
            task.onFinishSignal.remove(infoLoadFinishSignal)
            task.cancel()
            infoLoadTask = null
            return
        }
    }

    /**
     * Stops both the running download and the pending debounce. Removing finish listeners before
     * cancel keeps a cancelled search from producing rows.
     */
    private fun cancelSearch() {
        if (searchTask != null) {
            logInfo("cancelSearch: task canceled")
            val task = searchTask ?: throw IllegalStateException("Required value was null.")
            task.onFinishSignal.removeAll()
            task.cancel()
            searchTask = null
        }
        // The handler callback stays posted; the flag makes its run() return.
        if (searchRunnable != null) {
            val task = searchRunnable ?: throw IllegalStateException("Required value was null.")
            task.setCancelled(true)
        }
        searchRunnable = null
    }

    /**
     * Unlike trackHome, the rationale is shown only on API 30 and up, and permission leads to a
     * geo request instead of finishing at once.
     */
    private fun detectHome2() {
        logInfo("detectHome()")
        if (!LocationSettings.isLocationEnabled(context)) {
            // Services are off, so the user is sent to settings, and onActivityResume finishes the
            // job through homeDetectPending.
            homeDetectPending = true
            openLocationSettings()
            return
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && geoFeatures.shouldShowRationale("android.permission.ACCESS_FINE_LOCATION")) {
                requestLocationTrack()
            } else {
                if (!geoFeatures.isGranted("android.permission.ACCESS_FINE_LOCATION")) {
                    // Denial opens the rationale on API 30 and up and starts the manual home
                    // search below that; a grant starts a geo request; recents mode always goes to
                    // onInitialHomeSearchPermissionResult.
                    requestPermissions(object : PermissionCallback {
                        override fun onResult(grantResults: IntArray) {
                            val granted = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
                            if (isLocationListFromRecents) {
                                onInitialHomeSearchPermissionResult(granted)
                                return
                            } else if (granted) {
                                startGeoRequest()
                                return
                            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                requestLocationTrack()
                                return
                            }
                            startHomeSearch()
                        }
                    })
                    return
                }
                startGeoRequest()
            }
        } else {
            startGeoRequest()
        }
    }

    /**
     * Decides whether the home row offers its button. Example: geolocation off outside recents
     * mode gives true; geolocation on with permission or services missing also gives true; on,
     * granted and enabled gives false.
     */
    private fun updateHomeFlags() {
        useCurrentLocationVisible = !isLocationListFromRecents && !locationModel.isGeoLocationEnabled()
        val hasPermission = PermissionUtil.isGranted(this.context, "android.permission.ACCESS_FINE_LOCATION")
        val isLocationEnabled = LocationSettings.isLocationEnabled(this.context)
        if (locationModel.isGeoLocationEnabled() && (!hasPermission || !isLocationEnabled)) {
            useCurrentLocationVisible = true
        }
    }

    /**
     * Builds all rows from the model. The result depends on recents mode, the selected location,
     * the favorites and home-search mode.
     */
    private fun collectListItems(): MutableList<ListItem> {
        // Recents mode lists only the selected location, without a menu; no home row or ads are
        // added.
        if (isLocationListFromRecents) {
            val items = ArrayList<ListItem>()
            val locationInfo = locationModel.getSelectedLocation()
            if (locationInfo != null) {
                val locationId = locationInfo.getId() ?: throw IllegalStateException("Required value was null.")
                val info = LocationInfoCollection.get(locationId)
                val item = LocationListItem(info.getId())
                item.title = info.formatTitle()
                item.hasMenu = false
                items.add(item)
            }
            return items
        }

        // Otherwise home comes first, then an optional row for the current selection, then the
        // recents in model order, then an ad row when one is allowed.
        val recentIds = locationModel.getRecentIds()
        val result = ArrayList<ListItem>(recentIds.size)
        val homeItem = createHomeItem()
        if (homeSearchMode) {
            homeItem.isIconClickable = false
            homeItem.hasButton = false
            homeItem.iconId = 0
        }
        result.add(homeItem)
        // The selection gets its own row only if it is known, is not the home row's id or "#home",
        // and is not a favorite.
        val isCurrentLocation = homeItem.id != locationModel.getSelectedId() && locationModel.isLocationKnown(locationModel.getSelectedId()) && ("#home" != locationModel.getSelectedId()) && !locationModel.isFavorite(locationModel.getSelectedId())
        var currentLocationItem: LocationListItem? = null
        if (isCurrentLocation) {
            val currentInfo = LocationInfoCollection.get(locationModel.getSelectedId())
            currentLocationItem = LocationListItem(currentInfo.getId())
            currentLocationItem.title = currentInfo.formatTitle()
            currentLocationItem.hasMenu = true
            currentLocationItem.isFavorite = false
            currentLocationItem.isDraggable = false
            currentLocationItem.canDelete = true
            currentLocationItem.isIconClickable = true
            currentLocationItem.iconId = favoriteIconRes(false)
            result.add(currentLocationItem)
        }
        for (index in 0 until recentIds.size) {
            val id = recentIds[index]
            val info = LocationInfoCollection.find(id)
            if (info == null) {
                Logger.warning(String.format("collectRecents: info null for id %s", id))
                continue
            }
            // The resolved home and the current-selection row are not listed twice; ids without
            // cached info are logged and skipped.
            if (id == locationModel.getResolvedHomeId()) continue
            if (currentLocationItem != null && currentLocationItem.id == id) continue
            val item = LocationListItem(id)
            item.title = info.formatTitle()
            item.hasMenu = true
            val isFavorite = locationModel.isFavorite(id)
            // Favorites get a drag handle and are draggable outside home-search mode; other
            // recents get a clickable favorite icon.
            if (isFavorite) {
                item.iconId = R.drawable.ic_baseline_drag_handle_24_v
            } else {
                item.iconId = favoriteIconRes(isFavorite)
            }
            item.isDraggable = isFavorite && !homeSearchMode
            item.canDelete = true
            item.isFavorite = isFavorite
            item.isIconClickable = !isFavorite
            if (isFavorite) {
                Analytics.logEvent("favourite_location_weather_required", null)
                if (showWeather) loadWeatherFor(item)
                val timeZone = info.getTimeZone()
                // "#home" must resolve, or this throws; it gives the zone that favorites are
                // compared with.
                val homeId = locationModel.resolveId("#home") ?: throw IllegalStateException("Required value was null.")
                val homeInfo = LocationInfoCollection.get(homeId)
                // Only favorites in a different time zone from home show a clock, which
                // timeTickSignal later keeps current.
                if (!homeSearchMode && homeInfo.getTimeZone() != timeZone) {
                    val zonalTime = TimeFormat.formatTime(TimeFormatSettings.get(), TimeUtil.toLocalTime(System.currentTimeMillis(), timeZone), false, true, false)
                    item.time = zonalTime
                }
            } else {
                item.weather = null
                item.isWeatherLoading = false
                item.time = null
            }
            // Home-search mode strips every control so rows can only be picked.
            if (homeSearchMode) {
                item.iconId = 0
                item.isIconClickable = false
                item.canDelete = false
                item.hasMenu = false
                item.time = null
            }
            result.add(item)
        }
        return appendAds(result)
    }

    // Inserts an ad entry as the fifth row when ads may be shown.
    private fun appendAds(list: List<ListItem>): MutableList<ListItem> {
        // Ads need a license that shows ads and is not unlimited, a store other than Huawei, and a
        // rollout of at least 50 percent or dev mode. The list must have more than four rows; with
        // six rows the ad becomes index 4.
        val result: MutableList<ListItem> = ArrayList(list)
        val license = Host.geti().getBillingModel().getLicense()
        if (license.canShowAds() && !license.isUnlimited() && AppStore.type != Store.Type.HUAWEI
                && (AdRollout.getPercent() >= 50 || RsBuild.isDevMode) && list.size > 4) {
            result.add(4, AdListItem("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"))
        }
        return result
    }

    /**
     * Builds the home row from the resolved "#home" id. When geolocation, permission and location
     * services are all on, the fixed home id is used if present and the row gets the near-me icon.
     */
    private fun createHomeItem(): LocationListItem {
        var homeLocationId = locationModel.resolveId("#home") ?: throw IllegalStateException("Required value was null.")
        val item = LocationListItem(homeLocationId)
        item.iconId = R.drawable.ic_my_location_grey_24dp
        item.description = Localization.translate("\"Home\" is opened on app launch")
        var isAutomaticHome = false
        if (locationModel.isGeoLocationEnabled() && PermissionUtil.isGranted(context, "android.permission.ACCESS_FINE_LOCATION") && LocationSettings.isLocationEnabled(context)) {
            isAutomaticHome = true
            val automaticId = locationModel.getFixedHomeId()
            if (automaticId != null) homeLocationId = automaticId
            item.iconId = R.drawable.ic_near_me_grey_24dp
        }
        val info = LocationInfoCollection.get(homeLocationId)
        item.title = homeLabel() + info.getName()
        item.hasMenu = !homeSearchMode
        item.isHome = true
        item.isIconClickable = !isAutomaticHome
        // Only a manual home shows a spinner for a running geo request.
        if (!isAutomaticHome && geoRequestTask != null) {
            item.isInProgress = true
        }
        // A manual home gets a button when updateHomeFlags allows it: "Use current location" with
        // an icon, or a plain change label without permission or location services.
        if (!isAutomaticHome && useCurrentLocationVisible) {
            item.hasButton = true
            item.buttonText = Localization.translate("Use current location")
            item.buttonIconId = R.drawable.ic_near_me_white_24dp_v
            if (!hasLocationPermission()) {
                // The quoted label is used only when the current locale has a translation for it;
                // otherwise the shorter "Change" is used.
                val changeHomeTranslation = Localization.findTranslation("Change \"Home\"")
                item.buttonText = Localization.translate(if (changeHomeTranslation == null) "Change" else "Change \"Home\"")
                item.buttonIconId = 0
            }
        }
        return item
    }

    /**
     * Favorites are unfavorited in place; any other row only gets scrollSignal with its index, -1
     * if not listed.
     */
    private fun removeRecent(item: LocationListItem) {
        if (item.isFavorite) {
            updateFavoriteState(item, false)
            return
        }
        val list: MutableList<ListItem> = listItems.get()
        val id = item.id ?: throw IllegalStateException("Required value was null.")
        var index = -1
        for (i in list.withIndex()) {
            var itemI = i.value
            if (itemI !is LocationListItem) continue
            if (id == itemI.id) {
                index = i.index
                break
            }
        }
        scrollSignal.dispatch(index)
    }

    private fun detectHome() {
        detectHome2()
    }

    fun isRecentsList(): Boolean {
        return isLocationListFromRecents
    }

    fun setLocationListFromRecents(value: Boolean) {
        isLocationListFromRecents = value
    }

    fun setGeoFeatures(features: PermissionController) {
        geoFeatures = features
    }

    fun setHomeEnabled(value: Boolean) {
        homeEnabled = value
    }

    private fun favoriteIconRes(isFavorite: Boolean): Int {
        return if (isFavorite) R.drawable.ic_favorite_grey_24dp else R.drawable.ic_favorite_border_grey_24dp
    }

    /**
     * Debounced search step; the cancel flag keeps a superseded runnable from starting a search.
     */
    private inner class DelayedSearchTask : Runnable {
        private var cancelled = false
        fun setCancelled(cancelled: Boolean) {
            this.cancelled = cancelled
        }

        override fun run() {
            if (cancelled) return
            // Reads searchQuery when run, so the latest scheduled text is searched.
            search(searchQuery)
        }
    }

    /**
     * Guards callers that treat row 0 as the home row.
     */
    fun isHomeItemFirst(): Boolean {
        val items = listItems.get()
        if (items.isEmpty()) return false
        return items[0].isHome
    }

    /**
     * Weather depends on this mode, so a real change recomputes showWeather.
     */
    fun setHomeSearchMode(value: Boolean) {
        if (homeSearchMode == value) return
        homeSearchMode = value
        updateShowWeather()
    }

    fun onSearchSubmit() {
        selectLocationAndClose(homeLocationId, homeChanged)
    }

    /**
     * Always consumes back. A home search or non-empty query is ended first; otherwise the
     * collected home choice is reported.
     */
    fun onBackPressed(): Boolean {
        if (homeSearchStarted) {
            showHomeSearchResult()
            return true
        }
        if (pendingClose) {
            showHomeSearchResult()
            return true
        }
        selectLocationAndClose(homeLocationId, homeChanged)
        return true
    }

    fun onCloseSearch() {
        cancelSearch()
    }

    companion object {
        // Ideographic text needs fewer characters to start a search.
        fun requiredLength(text: String): Int {
            // Example: a query containing an ideograph needs 1 character; any other query needs 2.
            return if (TextUtil.containsIdeographs(text)) 1 else 2
        }
    }
}
