package app.eltavik.logic

/** A word split into a left and right part joined by [separator]. */
data class WordSplit(val left: String, val right: String, val fixedLeft: Boolean, val fixedRight: Boolean, val rank: Int, val separator: String = " ")
