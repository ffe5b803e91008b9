package yo.host.ui.location.organizer

/**
 * What the location screen hands back: the chosen id (null: none), whether it is the home choice,
 * and whether the user changed anything while the screen was open.
 */
class LocationSelectionResult(val locationId: String?, val explicitHome: Boolean, val wasOpened: Boolean) {
    /**
     * False unless the caller sets it after construction.
     */
    var isFromRecents = false
}
