// Stand-in for the app store this build is for: Google Play.
package yo.host.license

object AppStore {
    val type = Store.Type.GOOGLE
}
