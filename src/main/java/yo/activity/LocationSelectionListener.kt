/*
 * Callback for a chosen location id, with an explicit-home flag.
 */
package yo.activity

interface LocationSelectionListener {
    fun onLocationSelected(locationId: String, explicitHome: Boolean)
}
