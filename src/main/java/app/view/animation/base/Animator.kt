package app.view.animation.base

/**
 * The screen's open and close animations; none runs here, so the fields that hold one stay null.
 */
open class Animator
