package yo.host.ui.location.organizer.view

/**
 * The ad row, shown as a plain labelled row.
 */
class AdListItem(val adUnitId: String) : ListItem()
