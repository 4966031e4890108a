package app.eltavik.logic

/** A point on the key panel, in pixels. */
data class Pt(val x: Float, val y: Float)
