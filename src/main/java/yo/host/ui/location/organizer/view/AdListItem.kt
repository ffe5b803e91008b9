package yo.host.ui.location.organizer.view

/**
 * The ad row; the ad itself is a stand-in that shows a plain labelled row.
 */
class AdListItem(val adUnitId: String) : ListItem()
