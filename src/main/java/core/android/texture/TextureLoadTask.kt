package core.android.texture

import rs.lib.mp.task.Task

/**
 * Loads a texture's pixels; the texture's Builder makes a new task for each load.
 */
abstract class TextureLoadTask(@JvmField protected val texture: BaseTexture) : Task() {
    abstract class Builder {
        /**
         * Must return a new task on each call.
         */
        abstract fun create(): TextureLoadTask
    }
}
