/*
 * Pairs a landscape's id with the LandscapeManifest giving its height, horizon level and water
 * section.
 */
package yo.lib.gl.stage.landscape

class LandscapeInfo(val id: String, val manifest: LandscapeManifest)
