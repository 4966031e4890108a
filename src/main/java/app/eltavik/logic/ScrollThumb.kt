/*
 * Carries the thumb position and size that scrollThumb computes, in pixels.
 */
package app.eltavik.logic

/**
 * For a positive track, offset stays between 0 and track minus length.
 */
data class ScrollThumb(val offset: Int, val length: Int)
