/*
 * Hosts a location search screen: it forwards the search view's UI events to a
 * LocationSearchController and draws the controller's signals back into the view. onCreate
 * configures the controller from the fragment arguments. doCreateView then inflates the layout,
 * binds the view listeners, subscribes to the controller signals, restores saved state and opens
 * the controller, in that order. Deleting an item removes it from the view at once and shows an
 * Undo snackbar; the deletion is confirmed to the controller only when the snackbar closes without
 * Undo. onDestroyView releases the controller, the context menu and the view.
 */
package yo.host.ui.location.organizer

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.speech.RecognizerIntent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.ItemTouchHelper

import app.activity.ActivityResults

import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar

import core.app.DeviceProfile
import core.app.platform.util.ActivityUtil
import core.app.platform.util.DisplayUtil
import core.app.platform.util.SpeechUtil

import lib.android.Logger
import lib.android.ui.BaseFragment
import lib.ui.anim.view.ViewAnimation

import rs.lib.mp.event.Listeners
import rs.lib.mp.locale.Localization

import yo.app.R
import yo.host.Host
import yo.host.prefs.search.LocationSearchPrefs
import yo.host.ui.landscape.permission.android.ActivityPermissionRequester
import yo.host.ui.landscape.shared.event.NavigationCommand
import yo.host.ui.landscape.shared.event.PermissionRationaleRequest
import yo.host.ui.location.organizer.view.ListItem
import yo.host.ui.location.organizer.view.LocationItemTouchCallback
import yo.host.ui.location.organizer.view.LocationListItem
import yo.host.ui.location.organizer.view.LocationSearchView
import yo.lib.mp.model.location.LocationManager

class LocationSearchFragment : BaseFragment() {
  private var configOrientation = 0
  /**
   * List visibility read from LocationSearchPrefs when the view is created; it decides whether the
   * list is shown and whether the controller enables home.
   */
  private var isVisibleState = false
  /**
   * Scratch rect reused on every touch: getGlobalVisibleRect fills it, and isOutsideTouch reads
   * its bottom edge.
   */
  private val visibleRect = Rect()
  private val contextMenu = LocationContextMenu()
  val presenter = LocationSearchController()
  /**
   * The delete snackbar currently on screen, or null when none is showing; cleared on dismissal
   * and in onStop.
   */
  private var snackbar: Snackbar? = null
  /**
   * Lazy, so the host model is first read only when doCreateView checks whether home is set.
   */
  private val locationModelLazy = lazy { Host.geti().getModel().getLocationManager() }
  private lateinit var itemTouchHelper: ItemTouchHelper
  private lateinit var itemTouchCallback: LocationItemTouchCallback
  private lateinit var rootView: View
  /**
   * Last orientation seen; onConfigurationChanged compares against it to detect a real rotation,
   * and the touch listener refreshes it.
   */
  private var orientation = 0

  private val locationModel: LocationManager
    get() = locationModelLazy.value

  init {
    setLogTag("LocationSearchFragment")
  }

  /**
   * Returns 0 when there are no arguments or no custom_layout key; doCreateView treats 0 as "use
   * the default layout".
   */
  private val customLayout: Int
    private get() {
      val arguments = arguments ?: return 0
      return arguments.getInt("custom_layout", 0)
    }
  /**
   * Looked up on every access, so rootView must already be assigned by doCreateView; earlier use
   * fails on the lateinit property.
   */
  private val searchView: LocationSearchView
    private get() = rootView.findViewById(R.id.search_view_root)

  private val suggestionsSection: View
    private get() = rootView.findViewById(R.id.suggestions_section)

  /**
   * Attached to the root view: an ACTION_DOWN submits the search when the search view is visible
   * and the touch counts as outside it, or in every case on a landscape tablet or a Chromebook.
   * Returning true consumes that touch.
   */
  private val touchListener: View.OnTouchListener = object : View.OnTouchListener {
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(v: View, event: MotionEvent): Boolean {
      // getGlobalVisibleRect both fills visibleRect and returns false when the view is not visible
      // at all, so a hidden search view never triggers a submit.
      if (searchView.getGlobalVisibleRect(visibleRect) && event.action == MotionEvent.ACTION_DOWN) {
        orientation = resources.configuration.orientation
        val isLandscape = orientation == Configuration.ORIENTATION_LANDSCAPE
        val tabletLandscape = DeviceProfile.isTablet && isLandscape
        val chromebook = DeviceProfile.isChromebook
        val outsideTouch = isOutsideTouch(event)
        val condition = outsideTouch || tabletLandscape || chromebook
        if (condition) {
          presenter.onSearchSubmit()
          return true
        }
      }
      return false
    }

    // A touch below the search view that is not near the left or right screen edge
    private fun isOutsideTouch(event: MotionEvent): Boolean {
      // Below Android Q any touch under the view counts, with no side margins. Otherwise, if
      // marginSide were 144 px on a 1080 px wide display, a touch with rawX below 144 or above 936
      // would not count.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && event.rawY > visibleRect.bottom) return true
      val marginSide = DisplayUtil.dpToPx(activity, 48)
      val size = ActivityUtil.getDisplaySize(activity)
      val touchOutsideSide = event.rawX < marginSide || event.rawX > size.x - marginSide
      return event.rawY > visibleRect.bottom && !touchOutsideSide
    }
  }

  /**
   * A null request shows nothing. The only button opens this app's system settings page.
   */
  private fun showLocationDeniedDialog(event: PermissionRationaleRequest?) {
    if (event == null) return
    val builder = AlertDialog.Builder(activity)
    builder.setMessage(
      Localization.translate("YoWindow was denied location access.") + " " +
        Localization.translate("Enable location access in YoWindow system settings."))
    builder.setPositiveButton(Localization.translateFormat("Open {0}", Localization.getAppName()), object : DialogInterface.OnClickListener {
      override fun onClick(dialog: DialogInterface, which: Int) {
        ActivityUtil.openAppSettings(activity)
      }
    })
    val dialog = builder.create()
    dialog.show()
  }

  private fun handlePermissionEvent(event: NavigationCommand) {
    // Only command code 11 is acted on; every other code is ignored.
    if (event.code == 11) {
      ActivityUtil.openLocationSettings(activity)
    }
  }

  private val isGdprEnabled: Boolean
    private get() {
      val arguments = arguments ?: return false
      return arguments.getBoolean("gdpr_enabled")
    }
  private val isInitialHomeSearch: Boolean
    private get() {
      val arguments = arguments ?: return false
      return arguments.getBoolean("initial_home_search")
    }
  private val isPickerMode: Boolean
    private get() {
      val arguments = arguments ?: return false
      return arguments.getBoolean("is_picker_mode")
    }

  private fun setSearchViewMode(mode: Int) {
    searchView.setMode(mode)
  }

  /**
   * Runs on each view creation and initializes the search view only once. It subscribes controller
   * calls to the view's events and sets up drag and swipe handling.
   */
  private fun bindSearchView() {
    if (!searchView.isInitialized()) {
      searchView.initialize()
    }
    searchView.onAction.addListener(Listeners.create { presenter.onResumeSearch() })
    searchView.onBack.add { presenter.onBackPressed() }
    searchView.onTextChange.add { text: String? ->
      if (text != null) presenter.onSearchTextChanged(text)
    }
    searchView.onClose.add { presenter.onCloseSearch() }
    searchView.onFullSearch.add { text: String? ->
      if (text != null) presenter.onFullSearch(text)
    }
    searchView.onSecondaryAction.add {
      // The recognition result comes back through onActivityResult under SPEECH_REQUEST_CODE.
      startActivityForResult(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), SPEECH_REQUEST_CODE)
    }
    val isVoiceSearchEnabled = SpeechUtil.isRecognitionAvailable(activity)
    // The cast assumes that clicked items are LocationListItem; any other ListItem subtype would
    // throw ClassCastException.
    searchView.getItemController().onItemClick.add { item: ListItem? ->
      presenter.onSuggestionClick(item as LocationListItem)
    }
    searchView.getItemController().onContextMenuClick.add { request ->
      val menuRequest = checkNotNull(request)
      // The menu items arrive asynchronously. addOnce is registered before onMenuButtonClick so
      // the reply is not missed, and each request shows the menu once.
      presenter.menuSignal.addOnce { list: List<Int>? ->
        val menuItems = checkNotNull(list)
        val hostActivity = checkNotNull(activity)
        contextMenu.show(hostActivity, menuRequest.anchor, menuItems)
        contextMenu.onItemSelected.addOnce(Listeners.create { index: Int? ->
          val selected = checkNotNull(index)
          presenter.onMenuItemSelected(selected, menuRequest.item as LocationListItem)
        })
      }
      presenter.onMenuButtonClick(menuRequest.item)
    }
    searchView.getItemController().onItemAction.add { item: ListItem? -> if (item != null) presenter.onUseCurrentLocationClick(item) }
    searchView.getItemController().onFavoriteClick.add { item: ListItem? -> if (item != null) presenter.onItemClick(item) }
    searchView.onEvent.add { presenter.onLoadingStateCheck() }
    searchView.setVoiceEnabled(isVoiceSearchEnabled)
    searchView.setPersonalizedAdsEnabled(isGdprEnabled)
    // Dragging reports source and target positions to the controller, and swiping reports the
    // position to remove. A new helper and callback are created with each view.
    itemTouchCallback = LocationItemTouchCallback()
    itemTouchHelper = ItemTouchHelper(itemTouchCallback)
    itemTouchCallback.setOnItemMove { from: Int, to: Int -> presenter.onItemMove(from, to) }
    itemTouchCallback.setOnItemSwipe { position: Int -> presenter.onItemRemoveClick(position) }
    searchView.attachItemTouchHelper(itemTouchHelper)
  }

  /**
   * The controller decides whether the back press is consumed.
   */
  override fun doBackPressed(): Boolean {
    return presenter.onBackPressed()
  }

  public override fun doCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    // With no custom layout the default search layout is used; the picker instance supplies its
    // own layout.
    rootView = inflater.inflate(if (customLayout > 0) customLayout else R.layout.location_search_fragment,
      container, false)
    val large = resources.getBoolean(R.bool.large_screen)
    configOrientation = resources.configuration.orientation
    orientation = configOrientation
    val rotated = configOrientation == Configuration.ORIENTATION_LANDSCAPE
    // On large screens or in landscape the search view is fixed at 420 dp wide instead of its
    // layout width.
    if (large || rotated) {
      val params = searchView.layoutParams
      params.width = DisplayUtil.dpToPx(context, 420)
      searchView.setLayoutParams(params)
    }
    rootView.setOnTouchListener(touchListener)
    bindSearchView()
    observePresenterState()
    // The stored visibility is written back whenever selectionResultSignal fires.
    isVisibleState = LocationSearchPrefs.isListVisible()
    presenter.setHomeEnabled(isVisibleState)
    // Saved state is restored before open() so that opening starts from the restored state.
    if (savedInstanceState != null) {
      presenter.onRestoreInstanceState(savedInstanceState)
    }
    presenter.open()
    searchView.setInteractive(true)
    if (isVisibleState) {
      searchView.showList()
    }
    // State 5 is set only for an initial home search where no home location exists yet.
    if (isInitialHomeSearch) {
      if (!locationModel.isHomeSet()) {
        searchView.setState(5)
      }
    }
    return rootView
  }

  /**
   * Only non-large screens react, and only when the orientation really differs from the last one
   * seen. For example, going from portrait to landscape widens the view to 420 dp and notifies the
   * controller. The stored orientation is updated on every call.
   */
  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    val isLargeScreen = resources.getBoolean(R.bool.large_screen)
    val rotation = resources.configuration.orientation
    if (!isLargeScreen && orientation != rotation) {
      if (rotation == Configuration.ORIENTATION_LANDSCAPE) {
        val params = searchView.layoutParams
        params.width = DisplayUtil.dpToPx(context, 420)
        searchView.setLayoutParams(params)
      }
      presenter.onOrientationChangedTo(rotation)
    }
    orientation = rotation
  }

  /**
   * Runs before doCreateView, so the controller is configured from the arguments before open() is
   * called. checkNotNull throws if the fragment has no activity.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    presenter.setGeoFeatures(ActivityPermissionRequester(checkNotNull(activity)))
    Logger.log(logTag, "onCreate: isInitialHomeSearch=$isInitialHomeSearch")
    presenter.setLocationListFromRecents(isInitialHomeSearch)
    presenter.setHomeSearchMode(isPickerMode)
  }

  /**
   * The controller is released before the view it draws into is disposed, and the touch listener
   * is detached so the root view no longer calls into this fragment.
   */
  override fun onDestroyView() {
    Logger.log(logTag, "onDestroyView")
    presenter.onDestroyView()
    presenter.release()
    contextMenu.dispose()
    rootView.setOnTouchListener(null)
    searchView.dispose()
    super.onDestroyView()
  }

  @Deprecated("Deprecated in Java")
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    // Only the speech request is forwarded; other request codes are ignored here.
    if (requestCode == SPEECH_REQUEST_CODE) {
      presenter.onSpeechResult(ActivityResults.Result(resultCode, data))
    }
  }

  override fun onResume() {
    super.onResume()
    presenter.onActivityResume()
  }

  override fun onSaveInstanceState(outState: Bundle) {
    presenter.onSaveInstanceState(outState)
  }

  override fun onStop() {
    // dismiss() ends with DISMISS_EVENT_MANUAL, which is neither Undo nor consecutive, so a
    // pending deletion is confirmed when the fragment stops.
    if (snackbar != null) {
      snackbar!!.dismiss()
    }
    snackbar = null
    super.onStop()
  }

  public override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    Logger.log(logTag, "onViewCreated")
    // Makes the root visible, then animates the suggestions section over 300 ms.
    rootView.visibility = View.VISIBLE

    val section = suggestionsSection
    val animation = ViewAnimation(section)
    animation.onFinish.add { }
    animation.setDuration(300L)
    animation.start()
  }

  /**
   * Subscribes the view to every controller signal; it is called once per view creation, after
   * bindSearchView.
   */
  private fun observePresenterState() {
    presenter.selectionResultSignal.add {
      LocationSearchPrefs.setListVisible(searchView.isListVisible())
    }
    presenter.listItems.add { list: List<ListItem>? ->
      if (list != null) searchView.setItems(list, true)
    }
    presenter.progressVisibilitySignal.add {
      if (it == null) return@add
      setSearchViewMode(it)
    }
    presenter.itemUpdateSignal.addListener {
      if (it == null) return@addListener
      searchView.updateItem(it)
    }
    presenter.moveSignal.addListener {
      if (it == null) return@addListener
      // The payload is a two-element array: the source index, then the target index.
      searchView.moveItem(it[0], it[1])
    }
    presenter.loadingSignal.addListener {
      if (it == null) return@addListener
      // The first two values of the payload are passed to updateItems.
      searchView.updateItems(it[0], it[1])
    }
    presenter.progressState.add {
      if (it == null) return@add
      searchView.setState(it)
    }
    presenter.errorMessageSignal.add {
      if (it == null) return@add
      searchView.showMessage(it)
    }
    presenter.listSignal.add { list ->
      searchView.setState(0)
      if (list != null) {
        searchView.setItems(list.toList(), true)
      }
    }
    presenter.errorSignal.add { searchView.setPrimaryText(it) }
    presenter.suggestionSignal.addListener { searchView.setSecondaryText(it) }
    presenter.resetSignal.addListener { searchView.reset() }
    presenter.homeSearchSignal.addListener { searchView.showList() }
    presenter.closeSignal.addListener { searchView.collapse(true) }
    presenter.commandSignal.add { event ->
      if (event != null) handlePermissionEvent(event)
    }
    presenter.permissionRequestSignal.add { event -> showLocationDeniedDialog(event) }
    presenter.queryTextSignal.addListener { text ->
      if (text == null) return@addListener
      searchView.setText(text)
    }
    // The index names the item to delete. Any earlier snackbar is dismissed first, which confirms
    // its pending deletion through its own callback. The item is then removed from the view only,
    // and deletion is deferred to the new snackbar.
    presenter.scrollSignal.addListener { index ->
      val previousVisible = snackbar != null
      if (snackbar != null) {
        snackbar!!.dismiss()
      }
      snackbar = null
      // A null index throws IllegalStateException.
      val position = index ?: throw IllegalStateException("Required value was null.")
      val items = presenter.listItems.get()
      // The item is read from the controller's list before the view removal, so the callback and
      // Undo still hold it.
      val item = items[position] as LocationListItem
      Logger.log(logTag, "showSnackbar: ${item.id}, previous visible ${previousVisible}")
      searchView.removeItem(position)
      val callback = object : Snackbar.Callback() {
        override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
          // Undo (DISMISS_EVENT_ACTION) and replacement by a newer snackbar
          // (DISMISS_EVENT_CONSECUTIVE) keep the item. A timeout, a swipe or a manual dismissal
          // confirms the deletion.
          val isUndo = event == BaseTransientBottomBar.BaseCallback.DISMISS_EVENT_ACTION
          Logger.log(logTag, "showSnackbar: dismiss for ${item.id}, cancelled $isUndo, event=$event")
          snackbar = null
          if (isUndo) return
          if (event == BaseTransientBottomBar.BaseCallback.DISMISS_EVENT_CONSECUTIVE) return
          presenter.onDeleteConfirmed(item.id)
        }
      }
      // Anchored to the search view and shown for LENGTH_LONG.
      val snackbar = Snackbar.make(searchView, Localization.translate("Delete"), Snackbar.LENGTH_LONG)
      snackbar.setAction(Localization.translate("Undo"), object : View.OnClickListener {
        override fun onClick(v: View) {
          Logger.log(logTag, "showSnackbar: undo for ${item.id}")
          // Re-insert at the old position, or append when the list got shorter
          var insertIndex = position
          // For example, removing position 4 from five items leaves four (indexes 0 to 3); since 4
          // is greater than 3, insertIndex becomes -1.
          if (insertIndex > searchView.getItems().size - 1) {
            insertIndex = -1
          }
          searchView.insertItem(insertIndex, item)
        }
      })
      snackbar.addCallback(callback)
      snackbar.show()
      // Assigns the field, which the local val of the same name shadows.
      this.snackbar = snackbar
    }
  }

  companion object {
    /**
     * Matched in onActivityResult to pick out the speech recognition result.
     */
    private const val SPEECH_REQUEST_CODE = 1

    /**
     * custom_layout and is_picker_mode are left unset, so this instance uses the default layout
     * and no picker mode.
     */
    fun newInstance(initialHomeSearch: Boolean, gdprEnabled: Boolean): LocationSearchFragment {
      val bundle = Bundle()
      bundle.putBoolean("initial_home_search", initialHomeSearch)
      bundle.putBoolean("gdpr_enabled", gdprEnabled)
      val fragment = LocationSearchFragment()
      fragment.arguments = bundle
      return fragment
    }

    /**
     * Only picker mode and the picker layout are set; initial_home_search and gdpr_enabled read as
     * false.
     */
    fun newPickerInstance(): LocationSearchFragment {
      val bundle = Bundle()
      bundle.putBoolean("is_picker_mode", true)
      bundle.putInt("custom_layout", R.layout.location_picker_fragment)
      val fragment = LocationSearchFragment()
      fragment.arguments = bundle
      return fragment
    }
  }
}
