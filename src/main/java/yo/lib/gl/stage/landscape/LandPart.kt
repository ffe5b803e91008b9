package yo.lib.gl.stage.landscape

/**
 * The land the other parts stand on; it spans the landscape's picture.
 */
class LandPart(name: String = "land") : LandscapePart(name) {
    /**
     * Read from the manifest on every access; nothing is cached.
     */
    val height: Int
        get() = landscapeView.info.manifest.height
}
