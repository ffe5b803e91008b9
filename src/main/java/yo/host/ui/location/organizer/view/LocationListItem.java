package yo.host.ui.location.organizer.view;

import yo.host.ui.location.organizer.weather.LocationWeather;

/**
 * A location row: icon, title, description, time, weather, menu button and, on the home row, a
 * button. iconId 0 shows no icon.
 */
public class LocationListItem extends ListItem {
    public String id;
    /**
     * Starts empty rather than null; description and time may be null, which hides their lines.
     */
    public String title = "";
    public String description;
    public String time;
    public LocationWeather weather;
    public boolean isWeatherLoading;
    /**
     * 0 hides the icon.
     */
    public int iconId;
    public boolean isIconClickable;
    public boolean isFavorite;
    public boolean isDraggable;
    public boolean hasMenu;
    public boolean hasButton;
    public String buttonText;
    public int buttonIconId;
    /**
     * Set on rows that came from a search, not from the saved list.
     */
    public boolean isSearchResult;

    public LocationListItem(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return "LocationListItem(id=" + id + ", title=" + title + ")";
    }
}
