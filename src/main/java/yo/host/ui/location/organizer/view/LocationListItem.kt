package yo.host.ui.location.organizer.view

import yo.host.ui.location.organizer.weather.LocationWeather

/**
 * A location row: icon, title, description, time, weather, menu button and, on the home row, a
 * button. iconId 0 shows no icon.
 */
class LocationListItem(var id: String?) : ListItem() {
    var title = ""
    var description: String? = null
    var time: String? = null
    var weather: LocationWeather? = null
    var isWeatherLoading = false
    var iconId = 0
    var isIconClickable = false
    var isFavorite = false
    var isDraggable = false
    var hasMenu = false
    var hasButton = false
    var buttonText: String? = null
    var buttonIconId = 0
    var isSearchResult = false

    override fun toString(): String = "LocationListItem(id=$id, title=$title)"
}
