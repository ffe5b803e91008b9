package yo.lib.gl.stage.landscape

import rs.lib.mp.display.Container
import rs.lib.mp.display.DisplayObject
import rs.lib.mp.event.DataEvent
import yo.lib.gl.stage.model.YoStageModel
import yo.lib.gl.stage.model.YoStageModelDelta

/**
 * A part of a landscape. Attached to its view it finds its display object (dob) by its name among the
 * landscape's display objects and follows the stage model's changes.
 */
open class LandscapePart(@JvmField val name: String) {
    var distance = Float.NaN
    var view: LandscapeView? = null
        private set
    var dob: DisplayObject? = null
        private set

    /**
     * Throws until attach has run, so subclasses may rely on it only from doAttach on.
     */
    val landscapeView: LandscapeView
        get() = view ?: throw IllegalStateException("$name is not attached")

    val stageModel: YoStageModel
        get() = landscapeView.stageModel

    /** Where the part's own display objects are: its dob when that is a container, else the landscape's. */
    val contentContainer: Container
        get() = dob as? Container ?: landscapeView

    /**
     * Expects a non-null event whose data is a YoStageModelDelta; anything else throws here.
     */
    private val onStageModelChange = { e: DataEvent? -> doStageModelChange(e!!.data as YoStageModelDelta) }

    /**
     * view and dob are set before doAttach runs so the subclass can use both. dob is null when no
     * child has the part's name.
     */
    fun attach(view: LandscapeView) {
        this.view = view
        dob = view.getChildByNameOrNull(name)
        view.stageModel.onChange.add(onStageModelChange)
        doAttach()
    }

    /** Colours the display object as the stage model shows the material at the distance. */
    fun setDistanceColorTransform(target: DisplayObject, distance: Float, material: String = "ground") {
        // The requested transform is filled in place first, then applied to the object.
        stageModel.findColorTransform(target.requestColorTransform(), distance, material)
        target.applyColorTransform()
    }

    protected open fun doAttach() {
    }

    protected open fun doDetach() {
    }

    protected open fun doStageModelChange(delta: YoStageModelDelta) {
    }
}
