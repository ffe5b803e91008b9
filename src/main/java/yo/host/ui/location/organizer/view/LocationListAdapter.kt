/*
 * Shows a shared, mutable list of ListItem rows with two view types: each AdListItem row gets a
 * translated text label, and every other row is bound as a LocationListItem. Each location holder
 * wires its click listeners once, when it is created. Those listeners read the item that was last
 * bound, so a recycled holder always reports its current row to the ItemController signals.
 * Callers assign the list object from outside and edit it in place, so they must notify the
 * adapter themselves.
 */
package yo.host.ui.location.organizer.view

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import rs.lib.mp.locale.Localization
import yo.app.R

/**
 * Shows the rows of the very list it is given; location rows report their clicks to the controller.
 */
class LocationListAdapter(private val controller: ItemController) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * setItems replaces this list, and callers change it directly. A change made without a notify
     * call leaves the shown rows stale.
     */
    var items: MutableList<ListItem> = ArrayList()
    /**
     * Read only while an ad row is bound, so a change shows once that row is bound again.
     */
    var personalizedAds = false

    override fun getItemCount(): Int = items.size

    /**
     * Any row that is not an AdListItem must be a LocationListItem, because binding casts it.
     */
    override fun getItemViewType(position: Int): Int = if (items[position] is AdListItem) TYPE_AD else TYPE_LOCATION

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        if (viewType == TYPE_AD) {
            // The ad layout's root view is used directly as the TextView when the row is bound.
            return object : RecyclerView.ViewHolder(inflater.inflate(R.layout.location_ad_item, parent, false)) {}
        }
        // Attach is false because RecyclerView adds the item view itself.
        return LocationViewHolder(inflater.inflate(R.layout.location_list_item, parent, false))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is LocationViewHolder) {
            holder.bind(items[position] as LocationListItem)
            return
        }
        var label = Localization.translate("Ad placeholder")
        // With personalizedAds set, the label gets a comma and the translated word for
        // personalized appended.
        if (personalizedAds) label += ", " + Localization.translate("personalized")
        (holder.itemView as TextView).text = label
    }

    inner class LocationViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Set on every bind. The click listeners read it at click time, not at creation, so they
         * follow recycling.
         */
        private lateinit var item: LocationListItem
        private val icon: ImageView = view.findViewById(R.id.icon)
        private val title: TextView = view.findViewById(R.id.title)
        private val description: TextView = view.findViewById(R.id.description)
        private val time: TextView = view.findViewById(R.id.time)
        private val weather: TextView = view.findViewById(R.id.weather)
        private val progress: View = view.findViewById(R.id.item_progress)
        private val button: Button = view.findViewById(R.id.item_button)
        private val menu: View = view.findViewById(R.id.menu)

        init {
            view.setOnClickListener { controller.onItemClick.dispatch(item) }
            // The click is ignored unless the bound row allows it, matching the isClickable value
            // set in bind.
            icon.setOnClickListener { if (item.isIconClickable) controller.onFavoriteClick.dispatch(item) }
            button.setOnClickListener { controller.onItemAction.dispatch(item) }
            // The menu view itself is passed as the anchor, so the popup opens beside the row's
            // menu button.
            menu.setOnClickListener { controller.onContextMenuClick.dispatch(ContextMenuRequest(menu, item)) }
        }

        fun bind(item: LocationListItem) {
            this.item = item
            icon.setImageResource(item.iconId)
            // An iconId of 0 hides the icon.
            show(icon, item.iconId != 0)
            icon.isClickable = item.isIconClickable
            title.text = item.title
            setText(description, item.description)
            setText(time, item.time)
            val w = item.weather
            // Shows, for example, "21° Cloudy" when weather is present, an ellipsis while it
            // loads, and hides the line otherwise.
            setText(weather, if (w != null) "${w.temperature}° ${w.condition}" else if (item.isWeatherLoading) "…" else null)
            show(progress, item.isInProgress)
            show(button, item.hasButton)
            // Text and icon are set even when the button is hidden, so a recycled holder keeps no
            // values from the previous row. A buttonIconId of 0 puts no icon on the button.
            button.text = item.buttonText
            button.setCompoundDrawablesWithIntrinsicBounds(item.buttonIconId, 0, 0, 0)
            show(menu, item.hasMenu)
        }

        /**
         * Null hides the view, but an empty string still shows it.
         */
        private fun setText(view: TextView, text: String?) {
            view.text = text
            show(view, text != null)
        }

        private fun show(view: View, value: Boolean) {
            // GONE rather than INVISIBLE, so hidden parts take no space in the row.
            view.visibility = if (value) View.VISIBLE else View.GONE
        }
    }

    /**
     * These are the values returned by getItemViewType; only TYPE_AD picks the ad layout.
     */
    companion object {
        private const val TYPE_LOCATION = 0
        private const val TYPE_AD = 1
    }
}
