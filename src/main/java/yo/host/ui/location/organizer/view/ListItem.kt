package yo.host.ui.location.organizer.view

/**
 * A row of the location list.
 */
open class ListItem {
    var isHome = false
    var isInProgress = false
    var canDelete = false
}
