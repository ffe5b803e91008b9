package yo.host.ui.location.organizer.view

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import rs.lib.mp.event.Signal
import rs.lib.mp.locale.Localization
import yo.app.R

/**
 * A row's menu button was clicked; the menu is shown at anchor.
 */
class ContextMenuRequest(val anchor: View, val item: ListItem)

/**
 * What the rows report.
 */
class ItemController {
    val onItemClick = Signal<ListItem>()
    val onContextMenuClick = Signal<ContextMenuRequest>()
    val onItemAction = Signal<ListItem>()
    val onFavoriteClick = Signal<ListItem>()

    fun dispose() {
        onItemClick.removeAll()
        onContextMenuClick.removeAll()
        onItemAction.removeAll()
        onFavoriteClick.removeAll()
    }
}

/**
 * The search bar (back, field, clear, mic and action buttons), progress, a message, an error line
 * with a Retry button, a hint line and the list of rows.
 */
class LocationSearchView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    val onAction = Signal<Any>()
    val onBack = Signal<Any>()
    val onTextChange = Signal<String>()
    val onClose = Signal<Any>()
    val onFullSearch = Signal<String>()
    val onSecondaryAction = Signal<Any>()
    val onEvent = Signal<Any>()

    private val itemController = ItemController()
    private val adapter = LocationListAdapter(itemController)
    /**
     * field and list are lateinit; anything that touches them before initialize throws.
     */
    private var initialized = false
    /**
     * True lets touches through; false makes onInterceptTouchEvent take every touch.
     */
    private var interactive = true
    private var state = 0
    private lateinit var field: EditText
    private lateinit var list: RecyclerView

    private val textWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

        override fun afterTextChanged(s: Editable) {
            // The clear button shows only while there is text.
            find<View>(R.id.clear).visibility = if (s.isEmpty()) View.GONE else View.VISIBLE
            // Every edit, including reset and setText, hides the message, error and hint lines
            // before onTextChange.
            hideMessages()
            onTextChange.dispatch(s.toString())
        }
    }

    init {
        orientation = VERTICAL
    }

    fun isInitialized(): Boolean = initialized

    fun initialize() {
        // Attached to this view, so the find calls below search the inflated children.
        LayoutInflater.from(context).inflate(R.layout.location_search_view, this, true)
        initialized = true
        field = find(R.id.field)
        list = find(R.id.list)
        list.layoutManager = LinearLayoutManager(context)
        list.adapter = adapter
        find<TextView>(R.id.retry).text = Localization.translate("Retry")
        // Comes after field is found, because setState sets its hint.
        setState(0)
        field.addTextChangedListener(textWatcher)
        field.setOnEditorActionListener { _, actionId, event ->
            val enter = event != null && event.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN
            // Other IME actions return false and are left to the system.
            if (actionId != EditorInfo.IME_ACTION_SEARCH && !enter) return@setOnEditorActionListener false
            onFullSearch.dispatch(field.text.toString())
            true
        }
        find<View>(R.id.back).setOnClickListener { onBack.dispatch(Unit) }
        find<View>(R.id.action).setOnClickListener { onAction.dispatch(Unit) }
        find<View>(R.id.mic).setOnClickListener { onSecondaryAction.dispatch(Unit) }
        find<View>(R.id.clear).setOnClickListener {
            // Clearing dispatches onTextChange with an empty string before onClose.
            field.setText("")
            onClose.dispatch(Unit)
        }
        find<View>(R.id.retry).setOnClickListener {
            // Hidden before listeners run, so an error they show again stays visible.
            show(R.id.primary, false)
            onEvent.dispatch(Unit)
        }
    }

    fun getItemController(): ItemController = itemController

    fun setVoiceEnabled(value: Boolean) = show(R.id.mic, value)

    fun setPersonalizedAdsEnabled(value: Boolean) {
        adapter.personalizedAds = value
    }

    fun attachItemTouchHelper(helper: ItemTouchHelper) = helper.attachToRecyclerView(list)

    /**
     * A view that is not interactive takes every touch itself, so none reaches the field or rows.
     */
    fun setInteractive(value: Boolean) {
        interactive = value
    }

    /**
     * While not interactive the superclass is never asked.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean = !interactive || super.onInterceptTouchEvent(ev)

    fun showList() = show(R.id.list, true)

    /**
     * Needs initialize first, since list is lateinit.
     */
    fun isListVisible(): Boolean = list.visibility == View.VISIBLE

    /**
     * Hides the list; it is hidden at once, animated or not.
     */
    fun collapse(animated: Boolean) = show(R.id.list, false)

    /**
     * 0 normal, 1 progress shown, 4 home search, 5 initial home search.
     */
    fun setState(value: Int) {
        state = value
        show(R.id.progress, value == 1)
        // States 4 and 5 share the home hint; every other state shows "Search".
        val home = value == 4 || value == 5
        field.hint = Localization.translate(if (home) "Find your Home location" else "Search")
    }

    fun getState(): Int = state

    /**
     * The view looks the same in every mode.
     */
    fun setMode(value: Int) {
    }

    /**
     * The list is used as it is: the caller changes it in place and then asks for rows to be
     * refreshed or moved.
     */
    fun setItems(items: List<ListItem>, notify: Boolean) {
        @Suppress("UNCHECKED_CAST")
        adapter.items = items as MutableList<ListItem>
        // With notify false the caller must notify rows itself.
        if (notify) adapter.notifyDataSetChanged()
    }

    fun getItems(): List<ListItem> = adapter.items

    fun removeItem(index: Int) {
        // Also removes it from the caller's list, since it is the same object.
        adapter.items.removeAt(index)
        adapter.notifyItemRemoved(index)
    }

    /**
     * index -1 appends.
     */
    fun insertItem(index: Int, item: ListItem) {
        // With three rows, -1 inserts at position 3, the end.
        val position = if (index == -1) adapter.items.size else index
        adapter.items.add(position, item)
        adapter.notifyItemInserted(position)
    }

    /**
     * The list is already in its new order.
     */
    fun moveItem(from: Int, to: Int) = adapter.notifyItemMoved(from, to)

    fun updateItem(index: Int) {
        // Indexes out of range, such as -1, are ignored.
        if (index < 0 || index >= adapter.items.size) return
        adapter.notifyItemChanged(index)
    }

    fun updateItems(index1: Int, index2: Int) {
        updateItem(index1)
        updateItem(index2)
    }

    fun showMessage(text: String) {
        find<TextView>(R.id.message).text = text
        show(R.id.message, true)
    }

    /**
     * The error line with its Retry button; null or empty hides it.
     */
    fun setPrimaryText(text: String?) {
        find<TextView>(R.id.primary_text).text = text
        show(R.id.primary, !text.isNullOrEmpty())
    }

    fun setSecondaryText(text: String?) {
        find<TextView>(R.id.secondary_text).text = text
        // Null or empty hides the hint line.
        show(R.id.secondary_text, !text.isNullOrEmpty())
    }

    /**
     * Clearing the field dispatches onTextChange and hides the messages.
     */
    fun reset() = field.setText("")

    /**
     * onTextChange is dispatched before this returns.
     */
    fun setText(text: String) {
        field.setText(text)
        // Puts the cursor at the end of the new text.
        field.setSelection(text.length)
    }

    fun dispose() {
        // Removed first so no later text change dispatches anything.
        field.removeTextChangedListener(textWatcher)
        for (signal in listOf(onAction, onBack, onTextChange, onClose, onFullSearch, onSecondaryAction, onEvent)) {
            signal.removeAll()
        }
        itemController.dispose()
    }

    private fun hideMessages() {
        show(R.id.message, false)
        show(R.id.primary, false)
        show(R.id.secondary_text, false)
    }

    private fun show(id: Int, value: Boolean) {
        // GONE frees the space; the layout closes the gap.
        find<View>(id).visibility = if (value) View.VISIBLE else View.GONE
    }

    private fun <T : View> find(id: Int): T = findViewById(id)
}
