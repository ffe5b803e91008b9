// Stand-in for the location model's season ids.
package yo.lib.mp.model.location

object Season {
    const val WINTER = "winter"
}
