package yo.lib.gl.stage.landscape.parts

import rs.lib.gl.i.l_2
import rs.lib.mp.c0.a
import rs.lib.mp.c0.b_2
import rs.lib.mp.c0.f_2
import rs.lib.mp.c0.g_2
import rs.lib.mp.event.Signal

import yo.lib.gl.stage.landscape.LandscapePart
import yo.lib.gl.stage.model.YoStageModelDelta

@Suppress("LeakingThis")
open class StaticObjectPart(name: String, distance: Float) : LandscapePart(name) {
    @JvmField
    var interactive = false
    val onTap = Signal<g_2>()
    var hitRect: f_2? = null
    var material = "ground"
    @JvmField
    var snowInWinter = false
    var snowAlways = false
    private val tapListener = l_2()
    private val handleTap = object : l_2.a {
        override fun handle(e: g_2) {
            onTap.dispatch(e)
        }
    }

    init {
        this.distance = distance
    }

    override fun doAttach() {
        val dob = dob ?: return
        // Only b_2 display objects take interactivity and a hit rect; others just get the color
        // update.
        if (dob is b_2) {
            val sprite = dob
            sprite.setInteractive(interactive)
            if (interactive) {
                val hitRect = hitRect
                if (hitRect != null) {
                    sprite.setHitRect(hitRect)
                }
                // Tap events from the sprite are passed on to onTap subscribers.
                tapListener.b(sprite, handleTap)
            }
        }
        doUpdate()
    }

    override fun doDetach() {
        // Only an interactive part registered a listener in doAttach.
        if (interactive) {
            tapListener.f()
        }
    }

    override fun doStageModelChange(delta: YoStageModelDelta) {
        // Recoloring runs only when the whole model or the light changes.
        if (delta.all || delta.light) {
            doUpdate()
        }
    }

    protected open fun doUpdate() {
        // Winter means seasonId equals b_2.c; "snow" replaces the material only in the path
        // without a snow child.
        var colorMaterial = if (snowAlways || snowInWinter && stageModel.day.seasonId == yo.lib.mp.model.location.r.b_2.c) "snow" else material
        // The snow child may be named "snow_mc" or "snow"; the body lookup uses the same two
        // names.
        var snow = contentContainer.getChildByNameOrNull("snow_mc")
        if (snow == null) {
            snow = contentContainer.getChildByNameOrNull("snow")
        }
        if (snow != null) {
            var body = contentContainer.getChildByNameOrNull("body_mc")
            if (body == null) {
                body = contentContainer.getChildByNameOrNull("body") as a
            }
            val winter = stageModel.day.seasonId == yo.lib.mp.model.location.r.b_2.c
            // With a snow child, the body keeps the default material and only the snow layer is
            // tinted as "snow".
            snow.visible = snowAlways || winter
            if (snowAlways || winter) {
                setDistanceColorTransform(snow, distance, "snow")
                setDistanceColorTransform(body, distance)
            } else {
                setDistanceColorTransform(body, distance)
            }
        } else {
            // Without a snow child the part must have dob; a null dob throws here.
            var dob = dob ?: throw IllegalStateException("Required value was null.")
            stageModel.findColorTransform(dob.requestColorTransform(), distance, colorMaterial)
            dob.applyColorTransform()
        }
    }
}
