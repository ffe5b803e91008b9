/*
 * Connects ItemTouchHelper to the LocationListAdapter's list. The flags allow vertical dragging
 * for draggable location rows and sideways swiping for rows that can be deleted and are not home.
 * A move tells the listener first, then swaps the two rows in the adapter's list and notifies the
 * adapter. A swipe only reports the position, so removing the row is left to the listener.
 */
package yo.host.ui.location.organizer.view

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import java.util.Collections

/**
 * Drags draggable location rows and swipes away rows that can be deleted (never home).
 */
class LocationItemTouchCallback : ItemTouchHelper.Callback() {
    private var onItemMove: ((Int, Int) -> Unit)? = null
    private var onItemSwipe: ((Int) -> Unit)? = null

    fun setOnItemMove(callback: (Int, Int) -> Unit) {
        onItemMove = callback
    }

    fun setOnItemSwipe(callback: (Int) -> Unit) {
        onItemSwipe = callback
    }

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        val adapter = recyclerView.adapter as LocationListAdapter
        // Ad rows are never draggable. They can be swiped only when canDelete is set and isHome is
        // not.
        val item = adapter.items[viewHolder.bindingAdapterPosition]
        val drag = if (item is LocationListItem && item.isDraggable) ItemTouchHelper.UP or ItemTouchHelper.DOWN else 0
        val swipe = if (item.canDelete && !item.isHome) ItemTouchHelper.START or ItemTouchHelper.END else 0
        return makeMovementFlags(drag, swipe)
    }

    /**
     * The listener sees the list before the swap; the rows then swap places in the view's list.
     */
    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        val adapter = recyclerView.adapter as LocationListAdapter
        val from = viewHolder.bindingAdapterPosition
        val to = target.bindingAdapterPosition
        // A drop target that is not a location row, such as the ad row, refuses the move, so
        // dragged rows cannot pass over it.
        if (adapter.items[to] !is LocationListItem) return false
        onItemMove?.invoke(from, to)
        Collections.swap(adapter.items, from, to)
        adapter.notifyItemMoved(from, to)
        return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        // Reports only the position. The row stays in the adapter's list until the listener
        // removes it.
        onItemSwipe?.invoke(viewHolder.bindingAdapterPosition)
    }
}
