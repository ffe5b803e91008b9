package yo.host.ui.landscape.shared.event

/**
 * A toast for the host to show; duration is Toast.LENGTH_SHORT or LENGTH_LONG.
 */
class ToastMessage(val text: String, val duration: Int)
