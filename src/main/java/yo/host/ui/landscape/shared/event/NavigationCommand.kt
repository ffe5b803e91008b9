package yo.host.ui.landscape.shared.event

import android.os.Bundle

/**
 * Asks the host to open or close a screen; code tells which, data holds its arguments.
 */
class NavigationCommand(val code: Int, val data: Bundle? = null)
