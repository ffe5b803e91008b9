// Stand-in for the location model's season ids: c = winter.
package yo.lib.mp.model.location.r

object b_2 {
    const val c = "winter"
}
