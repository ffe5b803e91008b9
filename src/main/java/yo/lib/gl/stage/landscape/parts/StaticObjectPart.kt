/*
 * Shows a landscape object at a fixed distance and recolors it to the stage light, optionally with
 * snow and taps. Attaching sets interactivity and the hit rect on an InteractiveObject, starts
 * forwarding taps to onTap, and recolors. Detaching stops the tap listener, and stage changes that
 * touch all or light recolor again. doUpdate either colors snow and body children separately or
 * colors the whole object by its material.
 */
package yo.lib.gl.stage.landscape.parts

import rs.lib.gl.interaction.TapListener
import rs.lib.mp.display.DisplayObject
import rs.lib.mp.display.InteractiveObject
import rs.lib.mp.display.Rectangle
import rs.lib.mp.display.TouchEvent
import rs.lib.mp.event.Signal

import yo.lib.gl.stage.landscape.LandscapePart
import yo.lib.gl.stage.model.YoStageModelDelta
import yo.lib.mp.model.location.Season

@Suppress("LeakingThis")
open class StaticObjectPart(name: String, distance: Float) : LandscapePart(name) {
    @JvmField
    var interactive = false
    val onTap = Signal<TouchEvent>()
    var hitRect: Rectangle? = null
    var material = "ground"
    @JvmField
    var snowInWinter = false
    var snowAlways = false
    private val tapListener = TapListener()
    private val handleTap = object : TapListener.Callback {
        override fun handle(e: TouchEvent) {
            onTap.dispatch(e)
        }
    }

    /**
     * distance is stored on the base part at construction, before any attach, so doUpdate can use
     * it.
     */
    init {
        this.distance = distance
    }

    override fun doAttach() {
        val dob = dob ?: return
        // Only an InteractiveObject takes interactivity and a hit rect; other display objects just
        // get the color update.
        if (dob is InteractiveObject) {
            dob.setInteractive(interactive)
            if (interactive) {
                val hitRect = hitRect
                if (hitRect != null) {
                    dob.setHitRect(hitRect)
                }
                // Tap events from the display object are passed on to onTap subscribers.
                tapListener.start(dob, handleTap)
            }
        }
        doUpdate()
    }

    override fun doDetach() {
        if (interactive) {
            tapListener.stop()
        }
    }

    override fun doStageModelChange(delta: YoStageModelDelta) {
        if (delta.all || delta.light) {
            doUpdate()
        }
    }

    protected open fun doUpdate() {
        // Winter means seasonId equals Season.WINTER; "snow" replaces the material only in the path
        // without a snow child.
        var colorMaterial = if (snowAlways || snowInWinter && stageModel.day.seasonId == Season.WINTER) "snow" else material
        var snow = contentContainer.getChildByNameOrNull("snow_mc")
        if (snow == null) {
            snow = contentContainer.getChildByNameOrNull("snow")
        }
        if (snow != null) {
            var body = contentContainer.getChildByNameOrNull("body_mc")
            if (body == null) {
                // If neither body_mc nor body exists, the cast of null throws.
                body = contentContainer.getChildByNameOrNull("body") as DisplayObject
            }
            val winter = stageModel.day.seasonId == Season.WINTER
            // This path checks only snowAlways and the season; snowInWinter is not consulted here.
            snow.visible = snowAlways || winter
            if (snowAlways || winter) {
                setDistanceColorTransform(snow, distance, "snow")
                setDistanceColorTransform(body, distance)
            } else {
                setDistanceColorTransform(body, distance)
            }
        } else {
            // Without a display object there is nothing to color, so this throws.
            var dob = dob ?: throw IllegalStateException("Required value was null.")
            // stageModel fills the transform taken from dob for this distance and material, and
            // applyColorTransform then puts it into effect.
            stageModel.findColorTransform(dob.requestColorTransform(), distance, colorMaterial)
            dob.applyColorTransform()
        }
    }
}
