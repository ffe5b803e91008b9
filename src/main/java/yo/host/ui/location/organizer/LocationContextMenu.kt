package yo.host.ui.location.organizer

import android.app.Activity
import android.view.View
import android.widget.PopupMenu
import rs.lib.mp.event.Signal
import rs.lib.mp.locale.Localization

/**
 * The row menu: 0 properties, 1 delete, 2 edit, 3 make home; the chosen id goes to onItemSelected.
 */
class LocationContextMenu {
    val onItemSelected = Signal<Int>()
    private var popup: PopupMenu? = null

    /**
     * A menu closed without a choice leaves its listener behind, so listeners are dropped here and
     * each shown menu gets the one added after this call.
     */
    fun show(activity: Activity, anchor: View, ids: List<Int>) {
        onItemSelected.removeAll()
        val menu = PopupMenu(activity, anchor)
        for (id in ids) {
            // The id indexes TITLES, so only ids 0 to 3 are valid; any other id throws.
            menu.menu.add(0, id, 0, Localization.translate(TITLES[id]))
        }
        menu.setOnMenuItemClickListener {
            onItemSelected.dispatch(it.itemId)
            // Returning true marks the click as handled.
            true
        }
        menu.show()
        popup = menu
    }

    /**
     * Closes an open menu and drops its listeners; show still works afterward.
     */
    fun dispose() {
        popup?.dismiss()
        popup = null
        onItemSelected.removeAll()
    }

    companion object {
        private val TITLES = arrayOf("Properties", "Delete", "Edit", "Make Home")
    }
}
