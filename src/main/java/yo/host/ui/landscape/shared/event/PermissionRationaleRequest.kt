package yo.host.ui.landscape.shared.event

/**
 * Asks the screen to explain a denied permission, offering the app settings.
 */
class PermissionRationaleRequest(val openSettings: Boolean)
