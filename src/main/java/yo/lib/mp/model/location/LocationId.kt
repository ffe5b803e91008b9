package yo.lib.mp.model.location

object LocationId {
    /**
     * Alias for home; LocationManager.resolveId swaps it for the fixed home id.
     */
    const val HOME = "#home"

    /**
     * A geoname id in the form the app keeps: "gn:2988507" becomes "2988507".
     */
    @JvmStatic
    fun normalize(id: String?): String? = id?.trim()?.removePrefix("gn:")
}
