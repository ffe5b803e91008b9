package yo.lib.mp.model.location

/**
 * Only the id shapes the download; clientName appears only in the log.
 */
class LocationInfoRequest(val locationId: String?) {
    /**
     * Who asked, for the log.
     */
    var clientName: String? = null
}
